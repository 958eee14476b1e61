/*
 * Enumerates five object type constants, with NONE_OBJECT_TYPE declared last.
 */
package app.sync.core;

public enum ObjectType
{
	CONTACT_OBJECT_TYPE,
	APPOINTMENT_OBJECT_TYPE,
	TASK_OBJECT_TYPE,
	MAIL_OBJECT_TYPE,
	NONE_OBJECT_TYPE;
}
