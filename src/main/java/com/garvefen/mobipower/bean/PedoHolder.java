/*
 * Read-only view of a step count and a calorie total, implemented by the pedometer beans.
 */
package com.garvefen.mobipower.bean;

public interface PedoHolder {

    public int getStep();

    public int getCalorie();

}
