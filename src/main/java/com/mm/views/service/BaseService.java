package com.mm.views.service;

import android.app.Service;

/**
 * Base of the app's started services; each one binds nothing and logs its own life cycle.
 */
public abstract class BaseService extends Service {
}
