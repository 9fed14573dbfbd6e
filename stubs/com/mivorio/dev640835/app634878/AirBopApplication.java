package com.mivorio.dev640835.app634878;

import android.app.Application;

/**
 * Stand-in for the application base class of the AirBop push-notification SDK, which can't be had here.
 * It registers for no push messages; it is a plain Application.
 */
public class AirBopApplication extends Application {
}
