/*
 * Common reply shape; Gson fills these public fields from JSON keys of the same names.
 */
package ru.quarebex.android.app.webservices;

public class ApiResult {
    public boolean IsSuccess;
    public String ErrorCode;
    public String ErrorMessage;
}
