package eu.lanranor.premiumtv

import android.app.Application
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter

class PremiumApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Filet de sécurité : on consigne l'exception non capturée, on diffère le rapport
        // en préférences, puis on laisse le gestionnaire système terminer le processus.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val report = StringWriter()
                PrintWriter(report).use { writer ->
                    writer.println("Appareil : ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}")
                    writer.println("Mémoire max : ${Runtime.getRuntime().maxMemory() / (1024 * 1024)} Mo")
                    writer.println("Thread : ${thread.name}")
                    error.printStackTrace(writer)
                }
                // Written with commit(), not apply(), so the report reaches disk before the
                // process dies. The report is capped at 15,000 characters.
                getSharedPreferences(Store.PREFS, MODE_PRIVATE)
                    .edit().putString(Store.CRASH_KEY, report.toString().take(15_000)).commit()
            }
            // This sits outside runCatching so that a failed report still reaches the previous
            // handler. With no previous handler, nothing further runs.
            previous?.uncaughtException(thread, error)
        }
    }
}
