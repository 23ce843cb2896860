/*
 * Callback that receives loaded data of any element type with a caller-supplied tag.
 */
package ru.cymevo.fragment;

import java.util.ArrayList;

interface ILoadData {

    void onLoad(ArrayList<?> data, Object tag);

}
