/*
 * Binds a status widget provider to its layout; the shared base class handles broadcasts, state
 * tracking and view updates.
 */
package com.garmevik.uAccess.Widget;

import com.garmevik.uAccess.R;
import com.garmevik.util.Logger;

/**
 * Status widget using the "statuswidget31a" layout.
 */
public class StatusWidget31 extends StatusWidgetBase
{
    private static final Class widgetClass = StatusWidget31.class;

    public StatusWidget31()
    {
        super(widgetClass,R.layout.statuswidget31a);

        // logTag is static in the base class, so this replaces the tag used by every widget
        // instance.
        logTag = widgetClass.getSimpleName();
        Logger.info(logTag, "Constructing widget.");
    }

}
