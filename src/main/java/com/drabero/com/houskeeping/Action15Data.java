/*
 * Groups added entries with the start and end of a window.
 */
package com.drabero.com.houskeeping;

import java.util.Date;

public class Action15Data {

	public Action15AddData[] mAdds;
	public Date mWindowStart;
	public Date mWindowEnd;
}
