/*
 * Base for adapter row objects; subclasses store a kind tag in type.
 */
package ru.cymevo.adapter;

public class ViewObject
{
    public int type;
}
