/*
 * Enumerates name display formats: none, remote, and two first/last name orders.
 */
package app.sync.core;

public enum NameDisplayFormat
{
	NONE,
	REMOTE,
	FIRST_NAME_LAST_NAME,
	LAST_NAME_FIRST_NAME
}
