/*
 * A checked exception that declares no message, fields or methods of its own.
 */
package ims.mobile.quota;

public class IneffectiveInterviewException extends Exception
{
}
