/*
 * Exit codes for the four check outcomes, from OK (0) to unknown (3).
 */
package fr.calretec.shinken;

public interface Constants
{
    int EXIT_OK = 0;
    int EXIT_WARN = 1;
    int EXIT_CRIT = 2;
    int EXIT_UNKNOWN = 3;
}
