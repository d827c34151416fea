/*
 * Declares an empty public class with no fields or methods.
 */
package net.cyneria.android.wsleep;

public class Settings
{
}
