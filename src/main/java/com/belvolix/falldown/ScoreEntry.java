/*
 * A score record held as a map so it can carry display keys: "name" always, "date" only when a
 * DateFormat is given, and "rank" added later by ScoreList; score and timestamp are plain fields.
 */
package com.belvolix.falldown;

import java.text.DateFormat;
import java.util.HashMap;

@SuppressWarnings("serial")
class ScoreEntry extends HashMap {
    
	public final int score;
	private final long timestamp;

    ScoreEntry(int score, long timestamp, String name, DateFormat dateFormat) {
    	super(3);
        this.score = score;
        this.timestamp = timestamp;
        put("name", name);
        if(dateFormat!=null) {
        	super.put("date", score + " - " + dateFormat.format(timestamp));
        }
    }

    public long getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return (String)get("name");
	}
}
