/* Stand-in for Umeng update's UpdateResponse: the result of a check (the stand-in never has an update). */
package com.umeng.update;

public class UpdateResponse {

	UpdateResponse() {
	}
}
