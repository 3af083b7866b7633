/*
 * Source of new rows of ROW_LENGTH slots, where true marks a wall.
 */
package com.belvolix.falldown.game;

public interface RowGenerator {
    public abstract boolean[] generateRow();
}
