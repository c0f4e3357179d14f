/*
 * Kinds of door; each selects its own image table in both status classes.
 */
package app;

public enum DoorType
{
  DOOR, GATE,
  APERIO
}
