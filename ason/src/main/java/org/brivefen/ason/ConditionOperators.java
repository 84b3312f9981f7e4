package org.brivefen.ason;

/**
 * Joins two filter conditions: "&&" and "||".
 */
enum ConditionOperators {
	AND, OR
}
