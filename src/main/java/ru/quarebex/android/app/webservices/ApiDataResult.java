/*
 * Server reply carrying a typed Data payload alongside ApiResult's success flag and error fields.
 */
package ru.quarebex.android.app.webservices;

public class ApiDataResult<T> extends ApiResult {
    public T Data;
}
