/*
 * Names the two account actions, registering and exiting, as a closed set.
 */
package app.dto

enum class AccountAction
{
	REGISTER,
	EXIT;
}
