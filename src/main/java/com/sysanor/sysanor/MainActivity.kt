/*
 * The app's activity; it adds nothing to what ReactActivity provides.
 */
package com.sysanor.sysanor

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity()
