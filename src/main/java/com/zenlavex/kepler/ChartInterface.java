/*
 * Describes a chart entry: a name, a description, and an Intent built from a Context.
 */
package com.zenlavex.kepler;

import android.content.Context;
import android.content.Intent;

public interface ChartInterface {
    String NAME = "name";
    String DESC = "desc";

    String getName();

    String getDesc();

    Intent execute(Context context);
}
