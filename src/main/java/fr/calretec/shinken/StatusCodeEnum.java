/*
 * Check outcomes with their exit codes; Main prints each constant's name as the status word.
 */
package fr.calretec.shinken;

public enum StatusCodeEnum
{
    OK(0),
    WARNING(1),
    CRITICAL(2),
    UNKNOWN(3);

    private int code;

    StatusCodeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
