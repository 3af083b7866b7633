/*
 * Keeps a capped, descending list of scores plus per-achievement counters and reads and writes
 * both as text. Every insertion, add included, goes through insertScore, which sorts, renumbers
 * "rank" and trims to capacity. A dirty flag, set by changes and cleared by a load or save, lets
 * saving skip when nothing changed. The file is a "TMP_FDHD3" line of counts in achievementIds
 * order, then one "timestamp score name" line per entry.
 */
package com.belvolix.falldown;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ScoreList extends ArrayList implements Serializable {

    private static final Comparator scoreOrder = new ScoreComparator();

    public static final Object lock = new Object();

    /**
     * Fixes the column order of counts in the header line; reordering it would give saved counts
     * to the wrong achievements.
     */
    public static final ArrayList achievementIds = new ArrayList(Arrays.asList(new Integer[] {
    	R.string.achievement_sunglass,
    	R.string.achievement_scuba,
    	R.string.achievement_volcano,
    	R.string.achievement_amateur,
    	R.string.achievement_pro,
    	R.string.achievement_multiplayer,
    	R.string.achievement_multiplayerwin}));
    
	private boolean dirty = false;
	
	private final int capacity;

	private final DateFormat dateFormat;

	private SparseIntArray counts;
	
	public ScoreList(int capacity) {
		super(capacity);
		counts = new SparseIntArray(achievementIds.size());
		this.capacity = capacity;
		// Left null, so entries built by this list never get a "date" key.
		dateFormat = null;
	}
	
	public void increment(int achievementId) {
		// SparseIntArray.get yields 0 for a missing key, so the first increment stores 1.
		counts.put(achievementId, counts.get(achievementId)+1);
		dirty = true;
	}

    public void loadFromFile(Context context, String filename) {
        try {
            FileInputStream in = context.openFileInput(filename);
            loadFromStream(in);
        	in.close();
        } catch (IOException e) {
        	
        }
    }

	public void loadFromStream(InputStream in) {
		// clear() resets counts and sets dirty; dirty is cleared again at the end because the
		// loaded data matches the file.
		this.clear();

		ArrayList<ScoreEntry> scores = new ArrayList<ScoreEntry>(30);
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String line;
			Iterator<String> it;

			String token;
			int index, score = 0;
			long timestamp = 0;
			String name;

			while((line = reader.readLine())!=null) {
				splitter.setString(line);

				if(line.startsWith("TMP_FDHD3")) {
					//Read counts
					it = splitter.iterator();
					index = 0;
					while(it.hasNext()) {
						token = it.next();
						if(!token.equals("TMP_FDHD3")) {
							try {
								// Each token after the marker fills the next achievement in order;
								// a bad number or a surplus token is swallowed but still advances
								// the index.
								counts.put((Integer)achievementIds.get(index), Integer.parseInt(token));
							} catch(Exception e) { }
							index++;
						}
					}
				}
				else {
					//Read entry
					it = splitter.iterator();
					index = 0;
					name = "";
					while(it.hasNext()) {
						token = it.next();
						// Token 0 is the timestamp, token 1 the score, the rest are rejoined with
						// a trailing space: "42 120 Player One" gives score 120 and name "Player
						// One ". A token that fails to parse keeps the previous line's value, and
						// lines with fewer than two tokens are dropped.
						if(index==0) {
							try {
								timestamp = Long.valueOf(token);
							} catch(Exception e) {}
						}
						else {
							try {
								if(index==1) {
									score = Integer.valueOf(token);
								}
								else if(index>=2) {
									name += token+" ";
								}
							} catch(Exception e) {}
						}

						index++;
					}

					if(index>=2) {
						scores.add(new ScoreEntry(score, timestamp, name, dateFormat));
					}
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Collections.sort(scores, scoreOrder);

		// At most capacity entries are inserted; insertScore rewrites the rank set here anyway.
		int rank = 1;
		for(ScoreEntry s : scores) {
			s.put("rank", Integer.toString(rank));
			this.insertScore(s);
			rank++;
			if(rank>capacity) break;
		}
		
		dirty = false;
    }
    
    public void saveToStream(OutputStream out) throws IOException {
    	if(!dirty) return;
    	
    	// Counts are written in achievementIds order as loadFromStream expects; a counter never
    	// set is written as 0.
    	String line = "TMP_FDHD3";
    	final int len = achievementIds.size();
    	for(int i=0;i<len;i++) {
    		line = line+" "+counts.get((Integer)achievementIds.get(i));
    	}
    	line = line+"\n";

    	out.write(line.getBytes());

    	for(ScoreEntry s : (Iterable<ScoreEntry>) this) {
			line = s.getTimestamp()+" "+s.score+" "+s.getName()+"\n";
			out.write(line.getBytes());
		}
    	
    	dirty = false;
    }
    
    /**
     * Reports progress when any counter is above zero or any score entry exists.
     */
    public boolean hasProgress() {
    	boolean result = false;
    	
    	final int len = counts.size();
    	for(int i=0;i<len;i++) {
    		if(counts.valueAt(i)>0) {
    			result = true;
    			break;
    		}
    	}
    	
    	if(!result&&!this.isEmpty()) result = true;
    	
    	return result;
    }
    
	public boolean addScore(int score, String name) {
        return insertScore(new ScoreEntry(score, System.currentTimeMillis(), name, dateFormat));
    }

    public boolean insertScore(ScoreEntry score) {
        // Accepts when there is room or the score beats the lowest. A tie with the lowest would
        // sort after it under the stable sort and be trimmed.
        if (this.size() < capacity || score.score > ((ScoreEntry) this.get(this.size() - 1)).score) {
            // super.add is needed because add is overridden to call insertScore and would recurse.
            super.add(score);
            Collections.sort(this, scoreOrder);

            int count=1;
            for(ScoreEntry s : (Iterable<ScoreEntry>) this) {
            	s.put("rank", Integer.toString(count));
            	count++;
            }

            // Example: capacity 15, full with lowest 100; inserting 130 sorts it in, numbers ranks
            // 1 to 16, then drops the old 100 at the end.
            while (this.size() > capacity) {
                this.remove(this.size() - 1);
            }

            dirty = true;

            return true;

        } else {
            return false;
        }
    }

    @Override
    public boolean add(Object object) {
        // Routes plain list additions through insertScore so capacity, order and ranks hold.
        return insertScore((ScoreEntry)object);
    }
    
    public int getCount(int achievementId) {
    	return counts.get(achievementId);
    }

    public void saveToFile(Context context, String filename) {
    	// Skipping when clean avoids reopening the file, since MODE_PRIVATE replaces its contents.
    	if(!dirty) return;
    	
        try {
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                saveToStream(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {

        }
    }

	@Override
	public void clear() {
		super.clear();
		counts.clear();
		// Marking dirty makes a following saveToFile write the empty list and zero counts.
		dirty = true;
	}
}
