/*
 * Fills a row with walls and opens one to three random slots, reusing an array from
 * GameWorld.recycledRows before allocating one. Gap positions can repeat, so a row may end up with
 * fewer gaps.
 */
package com.belvolix.falldown.game;

class RandomRowGenerator implements RowGenerator {
    public boolean[] generateRow() {
        boolean[] row = GameWorld.recycledRows.poll();
        if (row == null)
            row = new boolean[GameWorld.ROW_LENGTH];

        for (int i = 0; i < GameWorld.ROW_LENGTH; i++) {
            // Reused arrays keep their old contents, so every slot is set back to wall first.
            row[i] = true;
        }

        int gaps = (int)(Math.random() * 2.7F) + 1;

        for (int i = 0; i < gaps; i++) {
            row[((int)(Math.random() * GameWorld.ROW_LENGTH))] = false;
        }

        return row;
    }
}
