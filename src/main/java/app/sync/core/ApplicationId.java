/*
 * Enumerates three application identifiers, with APPLICATION_ID_NONE as the last constant.
 */
package app.sync.core;

public enum ApplicationId
{
	APPLICATION_ID_THUNDERBIRD,
	APPLICATION_ID_SUNBIRD,
	APPLICATION_ID_NONE
}
