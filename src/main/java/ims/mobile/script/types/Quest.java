/*
 * Declares an empty type with no fields or methods of its own.
 */
package ims.mobile.script.types;

public class Quest
{
}
