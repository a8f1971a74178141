package com.renreria.impl.other.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * time util class.<br><br>
 *
 */
public class TimeUtil
{
	/** private constructor **/
	private TimeUtil()
	{
		/** all component properties static. **/
	}

	/** formatters **/
	public static final SimpleDateFormat yyyy_MM_dd=new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Both formatters use the JVM default time zone and locale, so the same milliseconds can print
	 * as a different day on a host in another zone.
	 */
	public static final SimpleDateFormat yyyy_MM_dd_HH_mm_ss=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	/** constants **/
	public static final long MILLI_DAY=86400000L;



	/**
	 * get today's string name of date format as "yyyy-MM-dd" for default.
	 *
	 * @return date
	 */
	public static String today()
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * get now "yyyy-MM-dd HH:mm:ss" format for default.
	 *
	 * @return date
	 */
	public static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}


	/**
	 * get specify milliseconds to string by using default standard format.
	 *
	 * @param milliseconds
	 * @return date
	 */
	public static String date(long milliseconds)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(milliseconds));
	}

	/**
	 * get specify milliseconds to string by using default standard format.
	 *
	 * @param milliseconds
	 * @return date
	 */
	public static String time(long milliseconds)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(milliseconds));
	}


	/**
	 * get month of first day of week, 1-7 if month exists.
	 *
	 * @param year
	 * @param month
	 * @return firstday
	 */
	public static int firstday_of_month(int year,int month)
	{
		/** get now calendar **/
		Calendar calendar=Calendar.getInstance();
		/** firstly set that year **/
		calendar.set(Calendar.YEAR,year);
		/** set set current month **/
		calendar.set(Calendar.MONTH,month-1);
		/** set to first day of current month **/
		calendar.set(Calendar.DATE,1);
		/** get first day of year, using valid time zone to fixup dayofweek is variable of sunday **/
		int firstDay=calendar.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). When the locale's week starts on
		// Sunday, this maps Monday to 1 and Sunday to 7. With any other first day, the raw value
		// is returned and Sunday stays 1.
		if(calendar.getFirstDayOfWeek()==Calendar.SUNDAY)
		{
			--firstDay;

			/** minus from 1~7 to 1~6 and plus to 7 **/
			firstDay=firstDay<=0?7:firstDay;
		}
		return firstDay;
	}

	/**
	 * get day of week of the given day, 1-7 if day exists.
	 *
	 * @param year
	 * @param month
	 * @param day
	 * @return firstday
	 */
	public static int firstday_of_monthandday(int year,int month,int day)
	{
		/** get now calendar **/
		Calendar calendar=Calendar.getInstance();
		/** firstly set that year **/
		calendar.set(Calendar.YEAR,year);
		/** set set current month **/
		calendar.set(Calendar.MONTH,month-1);
		/** set to given day of current month **/
		calendar.set(Calendar.DATE,day);
		/** get first day of year, using valid time zone to fixup dayofweek is variable of sunday **/
		int firstDay=calendar.get(Calendar.DAY_OF_WEEK);
		// Same mapping as firstday_of_month: Sunday gives 7 and Monday gives 1, but only in
		// locales whose week starts on Sunday. The lenient Calendar carries an oversized day
		// forward, so day 32 of January counts as February 1.
		if(calendar.getFirstDayOfWeek()==Calendar.SUNDAY)
		{
			/** minus from 1~7 to 1~6 and plus to 7 **/
			--firstDay;
			firstDay=firstDay<=0?7:firstDay;
		}
		return firstDay;
	}

	/**
	 * get month of first day of week, 1-7 if month exists.
	 *
	 * @param month
	 * @return firstday
	 */
	public static int firstday_of_month(int month)
	{
		/** get now calendar **/
		Calendar calendar=Calendar.getInstance();
		/** set set current month **/
		calendar.set(Calendar.MONTH,month-1);
		/** set to first day of current month **/
		calendar.set(Calendar.DATE,1);
		/** get first day of year, using valid time zone to fixup dayofweek is variable of sunday **/
		int firstDay=calendar.get(Calendar.DAY_OF_WEEK);
		// Year stays the current one. Month is 1-based; the lenient Calendar carries 13 into
		// January of the next year and 0 into December of the previous one.
		if(calendar.getFirstDayOfWeek()==Calendar.SUNDAY)
		{
			/** minus from 1~7 to 1~6 and plus to 7 **/
			--firstDay;
			firstDay=firstDay<=0?7:firstDay;
		}
		return firstDay;
	}

	/**
	 * first day of current month.
	 *
	 * @return firstday
	 */
	public static int firstday_of_month()
	{
		// Current month of the current year.
		return firstday_of_month(month());
	}


	/**
	 * get year month day from millis.
	 *
	 * @param millis
	 * @return map
	 */
	public static Map<String,Integer> getDayMap(long millis)
	{
		/** map item set **/
		Map<String,Integer> map=new HashMap<String,Integer>();


		/** get calendar instance **/
		Calendar calendar=Calendar.getInstance();

		/** set to calendar instance **/
		calendar.setTimeInMillis(millis);


		/** put year and month **/
		map.put("year",calendar.get(Calendar.YEAR));
		// Calendar.MONTH is 0-based, so adding 1 gives 1-12.
		map.put("month",calendar.get(Calendar.MONTH)+1);

		/** put day of year/month and week **/
		map.put("day_of_year",calendar.get(Calendar.DAY_OF_YEAR));
		map.put("day_of_month",calendar.get(Calendar.DAY_OF_MONTH));
		// Maps Monday to 1 through Saturday to 6, and turns Sunday's 0 into 7, whatever the
		// locale's first day of week.
		int value=calendar.get(Calendar.DAY_OF_WEEK)-1;
		map.put("day_of_week",value<=0?7:value);

		/** put week of month and year **/
		map.put("week_of_year", calendar.get(Calendar.WEEK_OF_YEAR));
		// Both week numbers follow the default locale's first day of week and its minimal days in
		// the first week.
		map.put("week_of_month", calendar.get(Calendar.WEEK_OF_MONTH));


		/** return result value **/
		return map;
	}


	/**
	 * get year of that time.
	 *
	 * @return year
	 */
	public static int year()
	{
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * get now month of month(1~12) which is explicit. returns 1~12
	 *
	 * @return month
	 */
	public static int month()
	{
		return (Calendar.getInstance().get(Calendar.MONTH)+1);
	}


	/**
	 * get now date of month of month(1-28/29/30/31). returns 1~28/29/30/31
	 *
	 * @return day of month
	 */
	public static int day_of_month()
	{
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * get date of month of the given date(1-28/29/30/31). returns 1~28/29/30/31
	 *
	 * @return day of month
	 */
	public static int day_of_month(java.sql.Date date)
	{
		/** get now calendar **/
		Calendar calendar=Calendar.getInstance();
		// date must not be null; the day is read in the default time zone.
		calendar.setTimeInMillis(date.getTime());

		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * get now date of weeking. returns 1~7
	 *
	 * @return day of week
	 */
	public static int day_of_week()
	{
		// Raw Calendar value, with Sunday as 1 and Saturday as 7, unlike the Monday-based
		// day_of_week in getDayMap.
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}


	/**
	 * count days like as '28' ~ '31'.
	 *
	 * @param year 	(e.g. 2015, 2016 so on)
	 * @param month (e.g. 1~12)
	 * @return days of month
	 */
	public static int count_day_of_month(int year,int month)
	{
		/** get calendar insteance from year by year month day value of current thread **/
		Calendar calendar=Calendar.getInstance();
		/** set to specify year **/
		calendar.set(Calendar.YEAR, year);
		/** set to specify month by calendar coding secondly set **/
		calendar.set(Calendar.MONTH, month-1);
		/** set to specify day=1 thirdly set **/
		calendar.set(Calendar.DATE,1);
		/** do roll so axis go to last day of this month **/
		calendar.roll(Calendar.DATE, -1);
		/** get last day of month which is days of this month **/
		// roll changes DATE without carrying into MONTH, so rolling day 1 back by one wraps to the
		// last day of the same month. April gives 30, and February of a leap year gives 29.
		return calendar.get(Calendar.DATE);
	}

	/**
	 * get max day of month when year month default.
	 *
	 * @param month
	 * @return days of month
	 */
	public static int count_day_of_month(int month)
	{
		/** get new calendar **/
		Calendar calendar=Calendar.getInstance();

		/** set month to into, from its first day so a shorter month does not roll over **/
		calendar.set(Calendar.DATE,1);
		calendar.set(Calendar.MONTH, month-1);

		/** get date days, max day from month **/
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * get now month max day of month.
	 *
	 * @return days of month
	 */
	public static int count_day_of_month()
	{
		/** get new calendar **/
		Calendar calendar=Calendar.getInstance();

		/** set month to into **/
		calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));

		/** get date days, max day from month **/
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}


	/**
	 * get max week of month when year month default.
	 *
	 * @param month
	 * @return weeks of month
	 */
	public static int count_week_of_month(int month)
	{
		/** get new calendar **/
		Calendar calendar=Calendar.getInstance();

		/** set month to into, from its first day so a shorter month does not roll over **/
		calendar.set(Calendar.DATE,1);
		calendar.set(Calendar.MONTH, month-1);

		/** get week of max days during month, max day from month **/
		return calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
	}


	/**
	 * compute and get date token like "$d1", "$m-1.15" or "$y1.3.15" relative to today.
	 *
	 * @param token
	 * @return date
	 */
	public static String timeTokenToString(String token)
	{
		/** do not need handle null values **/
		if(token==null||token.length()==0||token.charAt(0)!='$') return token;


		// A token is "$", then a unit 'd', 'm' or 'y', then a signed count. Unit 'y' may add
		// ".month.day" and unit 'm' may add ".day". "$d1" is tomorrow, "$m-1.15" is the 15th of
		// last month, and "$y1.3.15" is March 15 of next year. A count that is not a number throws
		// NumberFormatException.
		String argument=token.substring(2);
		String[] args=argument.split("\\.");
		Integer interval=Integer.parseInt(args[0]);

		// Any other unit leaves today's date unchanged.
		char unit=token.charAt(1);


		/** calendar **/
		Calendar time=Calendar.getInstance();

		if(unit=='d')
		{
			// The int count is widened to long before multiplying, so large counts do not overflow
			// int.
			time.setTimeInMillis(time.getTimeInMillis()+interval*MILLI_DAY);
		}


		/** year, month, day_of_month **/
		int year=time.get(Calendar.YEAR);
		int month=time.get(Calendar.MONTH)+1;
		int day_of_month=time.get(Calendar.DAY_OF_MONTH);


		/** next section **/
		switch(unit)
		{
			case 'y':
			{
				// The given month and day are copied into the result without checking, so they
				// must already form a real date.
				year+=interval;

				if(args.length>=2)
				{
					month=Integer.parseInt(args[1]);
				}
				if(args.length>=3)
				{
					day_of_month=Integer.parseInt(args[2]);
				}
				break;
			}
			case 'm':
			{
				month+=interval;

				// Brings the month back into 1-12 and carries the difference into the year. Month
				// 0 gives year-1 and month 12; -11 gives year-1 and 1; 13 gives year+1 and 1.
				if(month<=0)
				{
					// The compound assignment casts the double sum back to int.
					year+=Math.floor((month-1)/12.0);
					month=month%12;
					month+=12;
				}
				else if(month>12)
				{
					year+=Math.floor((month-1)/12.0);
					month=(month-1)%12+1;
				}

				if(args.length>=2)
				{
					// The day is used as given; without it, today's day of month is kept.
					day_of_month=Integer.parseInt(args[1]);
				}
				break;
			}
		}



		/** result patch **/
		/** add year **/
		String result=Integer.toString(year);
		/** zero-prefix patch append **/
		result+=month<10?"-0":"-";
		/** add month **/
		result+=month;

		/** zero-prefix patch append **/
		result+=day_of_month<10?"-0":"-";
		/** add day of month **/
		result+=day_of_month;


		// Month and day are padded to two digits, so month 3 and day 5 give "-03-05"; the year is
		// not padded.
		return result;
	}

	/**
	 * compute and get date token map.
	 *
	 * @param map
	 * @return map
	 */
	@SuppressWarnings({ "rawtypes","unchecked" })
	public static Map timeTokenToString(Map map)
	{
		// The same map is changed in place and returned. Only values of existing keys are
		// replaced, and a HashMap does not count that as a structural change, so the iteration
		// carries on. Strings not starting with "$" are put back unchanged, and other values are
		// left alone.
		for(Object o:map.entrySet())
		{
			Map.Entry e=(Map.Entry)o;

			/** time token exists as "$" prefixed string **/
			Object value=e.getValue();
			if(value==null||!(value instanceof String)) continue;

			String svalue=timeTokenToString((String)value);
			map.put(e.getKey(),svalue);
		}
		return map;
	}


	/**
	 * check year is exists minus value~ but here is so keep safe just using year of current time.<br>
	 * and check month exists that in range 1~12, else using month of current time.<br>
	 * day of can try to use the value if valid, else using day_of_month of current time.<br><br>
	 *
	 * @param year
	 * @return validated year
	 */
	public static Integer validateYear(Integer year)
	{
		// Null or negative gives the current year; zero is kept.
		return (year==null||year<0)?year():year;
	}

	/**
	 * check year is exists minus value~ but here is so keep safe just using year of current time.<br>
	 * and check month exists that in range 1~12, else using month of current time.<br>
	 * day of can try to use the value if valid, else using day_of_month of current time.<br><br>
	 *
	 * @param month
	 * @return validated month
	 */
	public static Integer validateMonth(Integer month)
	{
		// Null, or anything outside 1-12, gives the current month.
		return (month==null||month<1||month>12)?month():month;
	}

	/**
	 * check year is exists minus value~ but here is so keep safe just using year of current time.<br>
	 * and check month exists that in range 1~12, else using month of current time.<br>
	 * day of can try to use the value if valid, else using day_of_month of current time.<br><br>
	 *
	 * @param day_from
	 * @return validated day from
	 */
	public static Integer validateDayFrom(Integer day_from)
	{
		// Null, or anything outside 1-31, yields 1.
		return (day_from==null||day_from<1||day_from>31)?1:day_from;
	}

	/**
	 * check year is exists minus value~ but here is so keep safe just using year of current time.<br>
	 * and check month exists that in range 1~12, else using month of current time.<br>
	 * day of can try to use the value if valid, else using day_of_month of current time.<br><br>
	 *
	 * @param day_to
	 * @return validated day to
	 */
	public static Integer validateDayTo(Integer day_to,Integer day_from,Integer year,Integer month)
	{
		// day_from must not be null. When day_to is missing, outside 1-31 or before day_from, the
		// month's length is returned, so year and month must then be non-null. A day_to of 31
		// passes even for a 30-day month.
		return ((day_to==null||day_to<1||day_to>31)||day_from>day_to)?count_day_of_month(year,month):day_to;
	}


	/**
	 * 根据年、周数构造一周的日期数组.
	 *
	 * @param year
	 * @param weeks
	 * @return 长度为2，[楼值为week]->[周第一天, 周最后一天].
	 */
	public static String[] getDateByYearsWeeks(int year, int weeks)
	{
		String[] range=new String[2];



		// The output is "MM-dd" with no year, so a week spanning New Year has an end that sorts
		// before its begin.
		SimpleDateFormat sdf=new SimpleDateFormat("MM-dd");
		Calendar c=Calendar.getInstance();
		// Week 1 is the week containing January 1.
		c.setMinimalDaysInFirstWeek(1);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.WEEK_OF_YEAR, weeks);



		// Moves to the Monday of the chosen week. Wednesday (4) gives 2, so two days back; Sunday
		// (1) gives -1, so one day forward.
		int dayOfWeek=c.get(Calendar.DAY_OF_WEEK)-2;
		c.add(Calendar.DAY_OF_MONTH, -dayOfWeek);
		String begin=sdf.format(c.getTime());
		// The end is the Sunday six days after that Monday.
		c.add(Calendar.DAY_OF_MONTH, 6);
		String end=sdf.format(c.getTime());

		range[0]=begin;
		range[1]=end;

		return range;
	}


	/**
	 * 传入年份，计算该年的最大周数
	 *
	 * @param year
	 * @return int 返回总周数
	 */

	public static int getMaxWeekNumOfYear(int year)
	{
		Calendar c=new GregorianCalendar();

		c.setMinimalDaysInFirstWeek(1);

		c.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
		// December 31 is read with getWeekOfYear's rules, so the result equals the number of
		// Mondays in the year, 52 or 53.
		return getWeekOfYear(c.getTime());
	}

	/**
	 * 传入日期，计算该日期的周数。
	 *
	 * @param date
	 * @return int 返回周数
	 */

	public static int getWeekOfYear(Date date)
	{
		Calendar c=new GregorianCalendar();
		c.setFirstDayOfWeek(Calendar.MONDAY);

		// A first week must have all 7 days, so week 1 starts on the year's first Monday. Days
		// before it count as the previous year's last week.
		c.setMinimalDaysInFirstWeek(7);
		c.setTime(date);
		return c.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 *
	 * @方法: 计算一年中的周数的另一种方式
	 *
	 *
	 * @param date
	 * @return int 该值减1为该天在这一年中所属的周数
	 * */

	public static int getWeekOfYear1(Date date)
	{
		Calendar c=new GregorianCalendar();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		// Week 1 is the Monday-based week containing January 1, so early January days never fall
		// into the previous year.
		c.setMinimalDaysInFirstWeek(1);
		c.setTime(date);
		return c.get(Calendar.WEEK_OF_YEAR);
	}

	/** 日期比较大小 **/
	public static int compareTo(String begindate, String enddate)
	{
		SimpleDateFormat fm=new SimpleDateFormat("yyyy-MM-dd");
		Date begin=null;
		Date end=null;
		try
		{
			begin=fm.parse(begindate);
			end=fm.parse(enddate);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		// Positive when enddate is later than begindate, zero when they are equal, negative
		// otherwise. Parsing is lenient and reads only a leading "yyyy-MM-dd", so trailing text
		// such as a time is ignored.
		return end.compareTo(begin);
	}


	public static void main(String[] args)
	{
		int result=count_day_of_month(2017,2);

		System.out.println(result);
	}
}
