// Stand-in for androidx.navigation's NavOptions (not served here): holds the pop-up target.
package androidx.navigation

class NavOptions(val popUpTo: Int, val isPopUpToInclusive: Boolean) {
    class Builder {
        private var popUpTo = -1
        private var inclusive = false

        fun setPopUpTo(destinationId: Int, inclusive: Boolean): Builder {
            popUpTo = destinationId
            this.inclusive = inclusive
            return this
        }

        fun build() = NavOptions(popUpTo, inclusive)
    }
}
