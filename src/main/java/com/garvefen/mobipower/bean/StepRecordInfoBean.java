/*
 * In-memory pair of today's step count and the highest recorded step count, with no database
 * mapping. The no-argument constructor leaves both at 0.
 */
package com.garvefen.mobipower.bean;

public class StepRecordInfoBean {

    private int todayStepCount;
    private int historyMaxStepCount;

    public int getTodayStepCount(){
        return todayStepCount;
    }
    public void setTodayStepCount(int todayStepCount){
        this.todayStepCount = todayStepCount;
    }

    public int getHistoryMaxStepCount(){
        return historyMaxStepCount;
    }
    public void setHistoryMaxStepCount(int historyMaxStepCount){
        this.historyMaxStepCount = historyMaxStepCount;
    }

    public StepRecordInfoBean(int todayStepCount,int historyMaxStepCount){
        this.todayStepCount = todayStepCount;
        this.historyMaxStepCount = historyMaxStepCount;
    }
    public StepRecordInfoBean(){

    }
}
