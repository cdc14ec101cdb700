package com.evraren.internal.push;

import java.util.Calendar;

/**
 * 로컬 푸시의 발송 시간 설정에 사용하는 클래스
 * 
 */
public class SelvasDateTimeClass {
	
	/**
	 * Fields start at -1, meaning "not set"; isInValid relies on that sentinel, so a field
	 * explicitly set to -1 still counts as missing.
	 */
	private static final String TAG = "SelvasDateTimeClass";
	private int mYear = -1;
	private int mMonth = -1;
	private int mDay = -1;
	private int mHour = -1;
	private int mMinute = -1;
	private int mAfterTime = -1;

	public SelvasDateTimeClass() {

	}

	/**
	 * 년(year) 셋팅
	 * 
	 * @param year
	 *            년.
	 */
	public void setYear(int year) {
		mYear = year;
	}

	/**
	 * 월(month) 셋팅
	 * 
	 * @param month
	 *            월.
	 */
	public void setMonth(int month) {
		// Stored zero-based because Calendar months are zero-based; callers pass 1 to 12, so
		// setMonth(3) stores 2, which is March.
		mMonth = month - 1;
	}

	/**
	 * 일(day) 셋팅
	 * 
	 * @param day
	 *            일.
	 */
	public void setDay(int day) {
		mDay = day;
	}

	/**
	 * 시(hour) 셋팅
	 * 
	 * @param hour
	 *            시.
	 */
	public void setHour(int hour) {
		mHour = hour;
	}

	/**
	 * 분(minute) 셋팅
	 * 
	 * @param minute
	 *            분.
	 */
	public void setMinute(int minute) {
		mMinute = minute;
	}

	/**
	 * 현재시간으로 부터 초 설정
	 * 
	 * @param afterTime
	 *            설정하고자 하는 시간을 현재시간부터 초 단위로 넣으면 된다.
	 */
	public void setAfterTime(int afterTime) {
		mAfterTime = afterTime;
	}

	/**
	 * 설정된 값으로 부터 발송 시간 설정(밀리세컨드로).
	 * 
	 * @return System.currentTimeMillis()값 (1970년 1월 1일 부터의 밀리 세컨드)
	 */
	public Long getSettingTime() {
		Calendar calendar = Calendar.getInstance();

		// A non-negative afterTime wins over the absolute fields, so setting both schedules
		// relative to now, and afterTime 0 means "now".
		if(mAfterTime < 0) {
			// Seconds and milliseconds keep the current instant's values, because Calendar.set
			// with five arguments leaves them untouched.
			calendar.set(mYear, mMonth, mDay, mHour, mMinute);
		} else {
			calendar.add(Calendar.SECOND, mAfterTime);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * 설정한 값이 유효한지 확인.
	 * 
	 * @return 유효한 경우 false, 유효하지 않은 경우 true.
	 */
	public boolean isInValid() {
		// Note the inverted result: false means usable. afterTime 0 or more is enough; otherwise
		// all five date fields must be 0 or more.
		if (mAfterTime > -1) {
			return false;
		} else {
			if (mYear > -1 && mMonth > -1 && mDay > -1 && mHour > -1 && mMinute > -1) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	public String toString() {
		return "afterTime:" + mAfterTime + "  //  year:" + mYear + " / month:" + mMonth + " / day:" + mDay + " / hours:" + mHour + " / minute:" + mMinute;
	}
}
