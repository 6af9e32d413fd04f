// Stand-in for androidx.constraintlayout's ConstraintLayout (not served here): a plain
// RelativeLayout, so layouts place its children with RelativeLayout's rules.
package androidx.constraintlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class ConstraintLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs)
