package com.github.dalvovel.pikkel

import android.os.Bundle

/**
 * Delegate class for [Pikkel].
 *
 * ```
 * class SampleActivity : Activity(), Pikkel by PikkelDelegate() {
 *   var name: String? by state(null)
 *  }
 * ```
 */
class PikkelDelegate: Pikkel {
  /**
   * Each delegating object gets its own bundle, so state is never shared between instances.
   */
  override val pikkelBundle: Bundle = Bundle()
}
