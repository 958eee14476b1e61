/*
 * Enumerates hierarchy levels in declared order: source, account, folder, then group, plus None.
 */
package app.sync.core;

public enum HierarchyLevel
{
	None,
	Source,
	Account,
	Folder,
	Group
}
