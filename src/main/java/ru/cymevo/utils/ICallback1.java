/*
 * A single-method callback that takes a T and returns an R.
 */
package ru.cymevo.utils;

public interface ICallback1<R, T>
{
    public R callback(T arg);
}
