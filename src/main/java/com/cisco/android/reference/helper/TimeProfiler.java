/*
 * Collects named wall-clock timings in a static map: begin stamps a start time, end appends the
 * elapsed milliseconds, and email builds a per-name report with device details and average seconds
 * and hands it to a share chooser.
 */
package com.cisco.android.reference.helper;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class TimeProfiler
{
    private static TimeProfiler _profiler = new TimeProfiler();
    private static Map<String, Entry> _map = new HashMap<String, Entry>();	
	
    private class Entry
    {
        public String name;
        public Date start;
        public ArrayList<Float> times = new ArrayList<Float>();
    }
    
    public static void begin(final String name)
    {
    	Entry entry = _map.get(name);
    	if (entry == null)
    	{
    		// Entry is an inner class, so it needs an enclosing instance; the static _profiler
    		// provides it.
    		entry = _profiler.new Entry();
    		entry.name = name;
    		_map.put(name, entry);
    	}
    	
    	// Calling begin again before end overwrites the start, so only the latest start is
    	// measured.
    	entry.start = new Date();
    }
    
    public static void end(final String name)
    {
    	Entry entry = _map.get(name);
    	// An end without a prior begin for that name records nothing.
    	if (entry != null)
    	{
    		float diff = (new Date()).getTime() - entry.start.getTime();
    		entry.times.add(diff);
    	}
    }
    
    public static void email(Context context)
    {
    	String log = "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT + "\n";
    	log += "Model: " + android.os.Build.MODEL + "\n";
    	log += "OS: Android " + android.os.Build.VERSION.RELEASE + "\n";
    	
    	Collection<Entry> entries = _map.values();
    	
    	// Orders the report alphabetically by name; names are unique map keys, so no entry is
    	// dropped as a comparator duplicate.
    	SortedSet<Entry> sortedEntries = new TreeSet<Entry>(new Comparator<Entry>()
    	{
			@Override
			public int compare(Entry lhs, Entry rhs)
			{
				return lhs.name.compareTo(rhs.name);
			}
    	});
    	
    	sortedEntries.addAll(entries);
    	
    	Iterator<Entry> entriesIterator = sortedEntries.iterator();
    	while (entriesIterator.hasNext())
    	{
    		Entry entry = entriesIterator.next();
    		
    		log += "\n" + entry.name + "\n";
			log += "Number of trials: " + String.valueOf(entry.times.size()) + "\n";
	    	
	    	Iterator<Float> timesIterator = entry.times.iterator();
	    	
			float total = 0;
	    	while (timesIterator.hasNext())
	    	{
	    		total += timesIterator.next();
	    	}
	    	
	    	// Milliseconds to seconds: trials of 1200 and 800 ms give total 2000, and 2000 / 2 /
	    	// 1000 = 1.0.
	    	float avg = (total / entry.times.size()) / 1000;
	    	log += "Average Time: " + String.valueOf(avg) + " seconds\n";
    	}
    	
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
		// ACTION_SEND opened through createChooser lets the user pick the app that sends the text.
		emailIntent.setType("plain/text");  	
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Time Profile");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, log); 
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));    	
    }
}
