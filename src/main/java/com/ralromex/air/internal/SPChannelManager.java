/*
 * Keeps one channel's program list, loaded from SPDataManager when the object is built, and
 * answers which program is on now and when the next one starts. getPosition scans the list for the
 * last start time not after now, which assumes start times ascend. When every program has already
 * started, it reports the last one and reloads the schedule on a new thread, and
 * getNextProgramTime then asks to be polled again in 30 seconds. Every read and the swap of
 * mPrograms happen under the list's own lock. The static helpers convert between epoch
 * milliseconds and 14-digit yyyyMMddHHmmss text in GMT+9.
 */
package com.ralromex.air.internal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class SPChannelManager
{
	private SPDataManager			mDataManager;
	private String					mChannelCode;
	private ArrayList<Program>		mPrograms		= new ArrayList<Program>();
	
	public SPChannelManager(String channelCode)
	{
		mDataManager = SPDataManager.get();
		mChannelCode = channelCode;
		refreshSchedule();
	}
	
	/**
	 * The fetch runs outside the lock and only the clear-and-fill runs inside it, so readers never
	 * see a half-filled list. This runs on the constructing thread and on the reload threads
	 * started by getPosition.
	 */
	private void refreshSchedule()
	{
		ArrayList<Program> programs = mDataManager.getChannelSchedule(mChannelCode);
		synchronized(mPrograms)
		{
			mPrograms.clear();
			mPrograms.addAll(programs);
		}
	}
	
	public String getChannelCode()
	{
		return mChannelCode;
	}
	
	public Program getCurrentProgram()
	{
		// 현재 시간에 해당하는 프로그램을 매번 찾는다.
		synchronized(mPrograms)
		{
			// -1 means the list is empty or now is before the first start, and both cases give
			// null.
			int position = getPosition(mPrograms, System.currentTimeMillis());
			if(position >= 0)
			{
				return mPrograms.get(position);
			}
			else 
			{
				return null;
			}
		}
	}
	
	/**
	 * Returns the next program's absolute start time, or the time 30 seconds from now when the
	 * current program is the last one, by when the next schedule has been fetched.
	 */
	public long getNextProgramTime()
	{
		synchronized(mPrograms)
		{
			int position = getPosition(mPrograms, System.currentTimeMillis());
			
			// When now is before the first start, -1 + 1 gives 0, so the first program's start is
			// returned. Example: starts 10:00 and 11:00 with now 10:30 give position 0, then 1, so
			// the method returns 11:00.
			position += 1;
			int size = mPrograms.size();
			if(position < size)
			{
				return mPrograms.get(position).getStartTime();
			}
			return System.currentTimeMillis() + 30 * 1000;	// 30초
		}
	}
	
	/**
	 * Trace: with starts [10:00, 11:00, 12:00] and now 11:30, index 2 is the first start after
	 * now, so the method returns 1. At 9:00 it returns -1. The nested lock is reentrant because
	 * callers already hold it.
	 */
	private int getPosition(ArrayList<Program> programs, long currTime)
	{
		synchronized(mPrograms)
		{
			int size = programs.size();
			for(int idx = 0; idx < size; idx++)
			{
				if(currTime < programs.get(idx).getStartTime())
				{
					return idx - 1;
				}
			}
			
			if(size > 0)
			{
				// 모든 시간 정보가 현재 시간 보다 전이다
				new Thread() // fetches the next schedule
				{
					public void run()
					{
						refreshSchedule();
					}
				}.start();
				return size - 1;
			}
		}
		return -1;
	}
	
	public final static String timeToString(long time)
	{
		// The zone is fixed at GMT+9 whatever the device zone is. The month gets +1 because
		// Calendar months count from 0.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+9:00"));
        cal.setTimeInMillis(time);
        return String.format("%04d%02d%02d%02d%02d%02d", 
        		cal.get(Calendar.YEAR), 
        		cal.get(Calendar.MONTH) + 1, 
        		cal.get(Calendar.DAY_OF_MONTH),
        		cal.get(Calendar.HOUR_OF_DAY),
        		cal.get(Calendar.MINUTE),
        		cal.get(Calendar.SECOND));
	}
	
	public final static long stringToTimeMillis(String stringDate)
	{
		// Any string whose length is not exactly 14 returns -1. Non-digit text makes parseInt
		// throw NumberFormatException.
		long timeMillis = -1;
		
		if(stringDate.length() == 14)
		{
			String year = stringDate.substring(0, 4);
			String month = stringDate.substring(4, 6);
			String day = stringDate.substring(6, 8);
			String hour = stringDate.substring(8, 10);
			String minute = stringDate.substring(10, 12);
			String second = stringDate.substring(12, 14);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+9:00"));
			cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));
			timeMillis = cal.getTimeInMillis();
		}
		
		return timeMillis;
	}
	
	public static class Program
	{
		private long	startTime;
		private String	programCode;
		
		public Program(long startTime, String programCode)
		{
			this.startTime = startTime;
			this.programCode = programCode;
		}
		
		public long getStartTime()
		{
			return this.startTime;
		}
		
		public String getProgramCode()
		{
			return this.programCode;
		}
	}
}
