package tools

import co.gartelor.pp.R

/**
 * Layout ids that the module inflates.
 */
object Layouts {
  val splash_screen = R.layout.splash_screen
}
