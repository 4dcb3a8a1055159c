/*
 * Application subclass with no overrides, so it adds no behavior beyond Application.
 */
package hu.garvibex.tellmonapp

import android.app.Application

class TellmonAppApplication : Application()
