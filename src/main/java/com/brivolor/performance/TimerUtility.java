package com.brivolor.performance;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Keeps a per-thread stack of start times for nested timing. hm maps each thread to its list, and
 * threads mirrors hm's keys. Both are only touched while holding the hm lock.
 */
public final class TimerUtility
{

    private TimerUtility() { }

    private static final HashMap hm = new HashMap();
	private static final ArrayList threads = new ArrayList();
	
	private static boolean useAdvancedTimer = true;    

	static
	{
		// startup the timer cleaner thread
		Thread timerCleaner = new Thread()
		{
		  public void run()
		  {
			// how often to clean up long living threads
			int TIMER_CLEANER_DELAY = 60000;			
			int i = 0;
			Thread th = null;			
			// This loop runs forever. Every minute (60000 ms) it drops the entries of threads that
			// have ended, so a thread that exits without calling stopTimer does not stay in hm.
			while(true)
			{
				// stop any crashed threads to avoid memory leaks
				synchronized(hm)
				{
					// Backwards, so a removal does not skip the entry after it.
					for(i = threads.size() - 1;i>=0;i--)
					{
						th = (Thread)threads.get(i);
						try
						{
							if( th.isAlive() == false )
							{
								hm.remove(th);
								threads.remove(th);     
							}
						}
						catch(Throwable t) // null
						{
							hm.remove(th);
							threads.remove(th);						
						}
					}
				}
				
				// An interrupt is swallowed and the loop carries on.
				try
				{
					Thread.sleep(TIMER_CLEANER_DELAY);
				}
				catch(Throwable t)
				{
					// do nothing
				}
			}
		  }
		};

		timerCleaner.setName("Timer Cleaner Thread"); 
		timerCleaner.setDaemon(true); // by setting this we insure the JVM can shutdown... otherwise it will never end
		timerCleaner.start();		
	}
	
    public static final int getCurrentThreadTimerCount()
    {
        synchronized(hm)
        {
          ArrayList al = (ArrayList)hm.get(Thread.currentThread());
        
          // A thread with no running timers reports 0.
          if( al == null )
            return 0;
          else
			return al.size();          
        }
    }
	
	/**
	 * Discards every running timer of the current thread, so a later stopTimer returns -1.
	 */
	public static final void stopAllCurrentThreadTimers()
	{
		synchronized(hm)
		{
			Thread th = Thread.currentThread();
			hm.remove(th); // remove the thread from the hashmap
			threads.remove(th);
		}
	}	
	
	/**
	 * Wall-clock milliseconds, used for both start and stop.
	 */
	public static final long getTime()
	{
		return System.currentTimeMillis();
	}	   	  

    public static final void startTimer()
    {
        // The time is read before waiting for the lock, so lock contention is not added to the
        // measurement.
        long startTime = getTime();
        synchronized(hm) // sync a little higher just in case...
        {
          // get the arraylist of timers for this thread
			ArrayList al = (ArrayList)hm.get(Thread.currentThread());
		  // make it something we can put into the arraylist
		  Long l = new Long(startTime);
		  
		  // if there is a time in this guy already, then we
		  // are really starting another timer...
		  // put that startTime in the list and that will be returned
		  // to stop the last started timer first
		  // each thread will have it's own list this way if there is any 
		  // nested timing going on
		  if( al != null && al.size() > 0 )
		  {
			al.add(l);
		  }
		  else
		  {
		   // otherwise create a new ArrayList and add this guy
		   al = new ArrayList();
		   al.add(l);
		   // attach the arraylist to this thread
		   // now this thread will always have a timer node list going on
		   // whenever you start or stop the same thread...
		   // ensures no cross timers will ever occur... although you can
		   // create a new thread during timing and that will create a new timer
		   // list as well
		   Thread th = Thread.currentThread();
		   hm.put(th,al);
		   threads.add(th);
		  }
        }
    }
	

	/**
	 * Stops the most recently started timer of this thread and returns the elapsed ms, or -1 if
	 * none is running. Example: start at 100, start at 150, stop at 200 returns 50, then stop at
	 * 300 returns 200.
	 */
	public static final long stopTimer()
	{
	  // Read before the lock for the same reason as in startTimer.
	  long stopTime = getTime();	  
	  
	  synchronized(hm)
	  {		
		Thread th = Thread.currentThread();
		ArrayList al = (ArrayList)hm.get(th);
		
		// Stopping the last timer also removes the thread from both collections.
		if( al == null || al.size() <= 1 )
		{
		  hm.remove(Thread.currentThread());
		  threads.remove(th);
		}
		
		if( al == null )
		  return -1L;

		Long st = (Long)al.get(al.size()-1);
		// remove the Long object from the collection
		al.remove(al.size()-1);			
		
		if( st == null )
		  return -1L;
		else
		{			
		  long startTime = st.longValue();
		  // return the difference
		  return stopTime - startTime;
		}
	  }
	}
	

    public static void main(String[] args)
    {
        System.out.println(getTime());
    }
    
    /**
     * Picks the largest unit that reaches 1. For example, 90000 gives "1.5 minutes" and 500 gives
     * "500 milliseconds". Negative values fall through to milliseconds.
     */
    public static String getTimeAsUnit(long time)
    {
        double seconds = time/1000.0;
        double minutes = time/1000.0/60.0;
        double hours = time/1000.0/60.0/60.0;
        
       if( hours >= 1.0 )
         return String.valueOf(hours) + " hours";
       if( minutes >= 1.0 )
         return String.valueOf(minutes) + " minutes";
       if( seconds >= 1.0 )
         return String.valueOf(seconds) + " seconds";
       else
         return String.valueOf(time) + " milliseconds";
    }

    /**
     * Calendar months are zero-based, so 1 is added to give 1 to 12. All of these getters use the
     * default time zone and locale.
     */
    public static int getMonth(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.MONTH) + 1;
    }
    
    public static int getYear(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.YEAR);
    }    

    public static int getDay(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.DATE);
    }   
    
    public static int getHour(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.HOUR_OF_DAY);
    }      
    
    public static int getMinute(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.MINUTE);
    }            
    
    public static int getMillisecond(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.MILLISECOND);
    }            
    
    public static int getSecond(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.SECOND);
    }            

    public static int getDayOfYear(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * Calendar numbering runs from 1 for Sunday to 7 for Saturday.
     */
    public static int getDayOfWeek(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public static int getWeekOfMonth(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.WEEK_OF_MONTH);
    }
    
    /**
     * The week number depends on the default locale's first day of week and minimal days in the
     * first week.
     */
    public static int getWeekOfYear(long time)
    {
		Calendar c = Calendar.getInstance();  
        c.setTimeInMillis(time);       
        return c.get(Calendar.WEEK_OF_YEAR);
    }    
    		
}
