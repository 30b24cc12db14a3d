/*
 * Carries an item id, a count and display text as one immutable value.
 */
package com.gartafen.tidalcommission.task.model;

public record TaskCost(String itemId, int count, String display) {
}
