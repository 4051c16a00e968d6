/*
 * Builds a multi-line diagnostic text about the running app for logging. The single companion
 * method reads the application context's ApplicationInfo and Build, then fills one template. The
 * template holds the process string from MyApp, the version string, the supported ABIs, the
 * package and directory fields, the raw flags in binary and a per-flag breakdown. Nothing is
 * stored between calls, so it can be called whenever a Context is at hand.
 */
package com.lanreno.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

class AppInfo {
    companion object{
        /**
         * Log tag string; log itself never reads it.
         */
        val TAG = "CameraAR-ainf"

        /**
         * Returns the report text, or the literal "no activity" when the given Context has no
         * application context. Every field is read through that application context, except the
         * version string, which is read from c directly.
         */
        fun log(c: Context): String {
            val context = c.applicationContext
                ?: return "no activity"

            // Raw ApplicationInfo.flags bit field, printed whole in base 2 and masked flag by flag
            // below. A value of 6 (FLAG_DEBUGGABLE 2 plus FLAG_HAS_CODE 4) prints as 110.
            val flags = context.applicationInfo.flags
            val binFlags = flags.toString(2)

            // Private flags are fixed at 0 here, so the private_flags line always reads 0.
            val private_flags = 0
            val binPrivate = private_flags.toString(2)

            // Each entry shows flags masked with one constant, so it prints 0 when the bit is
            // clear and the constant's own value when it is set; FLAG_DEBUGGABLE prints 2, not 1.
            // Entries guarded by an SDK_INT check print 0 below that API level, whatever the bit
            // holds. The bracketed number is only the entry's position in this list.
            val public_flags = """-
                [00] FLAG_SYSTEM:                       ${(flags and ApplicationInfo.FLAG_SYSTEM)}
                [01] FLAG_DEBUGGABLE:                   ${(flags and ApplicationInfo.FLAG_DEBUGGABLE)}
                [02] FLAG_HAS_CODE:                     ${(flags and ApplicationInfo.FLAG_HAS_CODE)}
                [03] FLAG_PERSISTENT:                   ${(flags and ApplicationInfo.FLAG_PERSISTENT)}
                [04] FLAG_FACTORY_TEST:                 ${(flags and ApplicationInfo.FLAG_FACTORY_TEST)}
                [05] FLAG_ALLOW_TASK_REPARENTING:       ${(flags and ApplicationInfo.FLAG_ALLOW_TASK_REPARENTING)}
                [06] FLAG_ALLOW_CLEAR_USER_DATA:        ${(flags and ApplicationInfo.FLAG_ALLOW_CLEAR_USER_DATA)}
                [07] FLAG_UPDATED_SYSTEM_APP:           ${(flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)}
                [08] FLAG_TEST_ONLY:                    ${(flags and ApplicationInfo.FLAG_TEST_ONLY)}
                [09] FLAG_SUPPORTS_SMALL_SCREENS:       ${(flags and ApplicationInfo.FLAG_SUPPORTS_SMALL_SCREENS)}
                [10] FLAG_SUPPORTS_NORMAL_SCREENS:      ${(flags and ApplicationInfo.FLAG_SUPPORTS_NORMAL_SCREENS)}
                [11] FLAG_SUPPORTS_LARGE_SCREENS:       ${(flags and ApplicationInfo.FLAG_SUPPORTS_LARGE_SCREENS)}
                [12] FLAG_RESIZEABLE_FOR_SCREENS:       ${(flags and ApplicationInfo.FLAG_RESIZEABLE_FOR_SCREENS)}
                [13] FLAG_SUPPORTS_SCREEN_DENSITIES:    ${(flags and ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES)}
                [14] FLAG_VM_SAFE_MODE:                 ${(flags and ApplicationInfo.FLAG_VM_SAFE_MODE)}
                [15] FLAG_ALLOW_BACKUP:                 ${(flags and ApplicationInfo.FLAG_ALLOW_BACKUP)}
                [16] FLAG_KILL_AFTER_RESTORE:           ${(flags and ApplicationInfo.FLAG_KILL_AFTER_RESTORE)}
                [17] FLAG_RESTORE_ANY_VERSION:          ${(flags and ApplicationInfo.FLAG_RESTORE_ANY_VERSION)}
                [18] FLAG_EXTERNAL_STORAGE:             ${(flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE)}
                [19] FLAG_SUPPORTS_XLARGE_SCREENS:      ${(flags and ApplicationInfo.FLAG_SUPPORTS_XLARGE_SCREENS)}
                [20] FLAG_LARGE_HEAP:                   ${(flags and ApplicationInfo.FLAG_LARGE_HEAP)}
                [21] FLAG_STOPPED:                      ${(flags and ApplicationInfo.FLAG_STOPPED)}                 
                [22] FLAG_SUPPORTS_RTL:                 ${if (Build.VERSION.SDK_INT >= 21) (flags and ApplicationInfo.FLAG_SUPPORTS_RTL) else 0}
                [23] FLAG_INSTALLED:                    ${if (Build.VERSION.SDK_INT >= 21) (flags and ApplicationInfo.FLAG_INSTALLED) else 0}
                [24] FLAG_IS_DATA_ONLY:                 ${if (Build.VERSION.SDK_INT >= 21) (flags and ApplicationInfo.FLAG_IS_DATA_ONLY) else 0}
                [25] FLAG_IS_GAME:                      ${if (Build.VERSION.SDK_INT >= 21) (flags and ApplicationInfo.FLAG_IS_GAME) else 0}
                [26] FLAG_FULL_BACKUP_ONLY:             ${if (Build.VERSION.SDK_INT >= 21) (flags and ApplicationInfo.FLAG_FULL_BACKUP_ONLY) else 0}
                [27] FLAG_USES_CLEARTEXT_TRAFFIC:       ${if (Build.VERSION.SDK_INT >= 23) (flags and ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) else 0}
                [28] FLAG_EXTRACT_NATIVE_LIBS:          ${if (Build.VERSION.SDK_INT >= 23) (flags and ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) else 0}
                [29] FLAG_HARDWARE_ACCELERATED:         ${if (Build.VERSION.SDK_INT >= 23) (flags and ApplicationInfo.FLAG_HARDWARE_ACCELERATED) else 0}
                [30] FLAG_SUSPENDED:                    ${if (Build.VERSION.SDK_INT >= 26) (flags and ApplicationInfo.FLAG_SUSPENDED) else 0}
                [31] FLAG_MULTIARCH:                    ${if (Build.VERSION.SDK_INT >= 21) (flags and ApplicationInfo.FLAG_MULTIARCH) else 0} 
            """.trimIndent()

            // The ABI lists need API 21, so older devices show empty brackets. A null
            // sharedLibraryFiles or splitNames prints as [null], because the null join result is
            // concatenated as text, while a null splitPublicSourceDirs falls back to [].
            // trimMargin drops the blank first and last lines of the template.
            return """
                
                ${"    "}process&thread: ${MyApp.pt()}
                ${"    "}AppVersion: "${c.getVersionAndBuildNumber()}"
                ${"    "}CPU_ABI: "${if(Build.VERSION.SDK_INT >= 21) ("[" + Build.SUPPORTED_ABIS.joinToString(", ") + "]") else "[]"}",
                ${"    "}CPU_32_ABI: "${if(Build.VERSION.SDK_INT >= 21) ("[" + Build.SUPPORTED_32_BIT_ABIS.joinToString(", ") + "]") else "[]"}",
                ${"    "}CPU_64_ABI: "${if(Build.VERSION.SDK_INT >= 21) ("[" + Build.SUPPORTED_64_BIT_ABIS.joinToString(", ") + "]") else "[]"}",
                ${"    "}public_flags: $binFlags, 
                ${"    "}private_flags: $binPrivate,
                ${"    "}packageName: "${context.packageName}",
                ${"    "}processName : "${context.applicationInfo.processName}",
                ${"    "}nativeLibraryDir : "${context.applicationInfo.nativeLibraryDir}",
                ${"    "}dataDir : "${context.applicationInfo.dataDir}",
                ${"    "}publicSourceDir : "${context.applicationInfo.publicSourceDir}",
                ${"    "}sharedLibraryFiles : "[${context.applicationInfo.sharedLibraryFiles?.joinToString(", ")}]",
                ${"    "}sourceDir : "${context.applicationInfo.sourceDir}",
                ${"    "}splitNames : "${if(Build.VERSION.SDK_INT >= 26) ("[" + context.applicationInfo.splitNames?.joinToString(", ") + "]") else "[]"}",
                ${"    "}splitPublicSourceDirs : "${if(Build.VERSION.SDK_INT >= 21) (context.applicationInfo.splitPublicSourceDirs?.let { "[" + it.joinToString(", ") + "]" } ?: "[]") else "[]"}"
                ${"    "}PUBLIC_FLAGS:[
                ${"        "}$public_flags
                ${"    "}]
                """.trimMargin()
        }
    }
}
