// Stand-in for androidx.appcompat's AlertDialog (not served here): its Builder is the platform one.
package androidx.appcompat.app

import android.content.Context

class AlertDialog {
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
