/*
 * Holds one programme entry: channel id, start and stop dates, title, category and description.
 */
package com.calsaren.flyptv.util;

import java.util.Date;

public class TVProg {
	
	public int chid;
	public Date start;
	public Date stop;
	String title;
	String cat;
	String desc;
	
	public TVProg(int id,Date d1, Date d2, String t, String c, String ds){
		chid=id;
		start=d1;
		stop=d2;
		title=t;
		cat=c;
		desc=ds;
	}
	
}
