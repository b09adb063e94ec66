package com.quarorix.quarorix.event.compose

import android.app.Application
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.quarorix.quarorix.event.EventManager

class EventManagerCompose(application: Application): EventManager(application) {

  var navController: NavHostController? = null
    set(value) {
      // The listener is captured now, so setting listenerEventManager later does not reach this
      // controller's destination events.
      val listener = listenerEventManager
      field = value
      val listenerScreenCompose = NavController.OnDestinationChangedListener { controller, destination, arguments ->
        destination.route?.let {
          listener?.onScreenChanged(it)
        }
      }
      // A listener is added on every assignment and none is removed, so a reassigned controller
      // keeps reporting.
      navController?.addOnDestinationChangedListener(listenerScreenCompose)
    }
}
