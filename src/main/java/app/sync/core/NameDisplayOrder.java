/*
 * Enumerates name display orders: none, remote, and two first/last name orders.
 */
package app.sync.core;

public enum NameDisplayOrder
{
	None,
	Remote,
	FirstNameLastName,
	LastNameFirstName
}
