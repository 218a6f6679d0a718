/*
 * Stand-in for the compliance scan package (ics), a CSP package's shared library: a plain stand-in, not a
 * scanner. The gateway stand-in builds it with gcc into libics.so inside ics.jar. The agent registers its
 * callback (RegisterCshellCallback); the actions report through it as the real package does.
 */
#include <stdio.h>
#include <string.h>

#define CB_CALL_JS_CB    1
#define CB_DOWNLOAD_FILE 2
#define CB_WRITE_LOG     3

typedef int (*cshell_callback)(int type, const char **args, int size);

static cshell_callback callback;

int RegisterCshellCallback(cshell_callback cb)
{
    callback = cb;
    return 0;
}

/* Scans the checks named by the arguments ("name=on" or "name=off"): reports progress, then the result. */
int ics_start_scan(const char **args, int count)
{
    char progress[16], result[1024] = "compliant";
    const char *progress_args[] = {"ics_progress_callback", progress};
    const char *result_args[] = {"ics_send_scan_results", result};
    int i;

    if (callback == NULL)
        return -1;
    for (i = 0; i < count; i++) {
        snprintf(progress, sizeof progress, "%d", (i + 1) * 100 / count);
        callback(CB_CALL_JS_CB, progress_args, 2);
        if (strlen(args[i]) > 4 && strcmp(args[i] + strlen(args[i]) - 4, "=off") == 0 && strcmp(result, "compliant") == 0)
            snprintf(result, sizeof result, "not compliant: %s", args[i]);
    }
    return callback(CB_CALL_JS_CB, result_args, 2);
}

/* Has the agent download the file at args[0] to the path args[1]. */
int ics_get_file(const char **args, int count)
{
    return callback != NULL && count == 2 ? callback(CB_DOWNLOAD_FILE, args, 2) : -1;
}

int ics_on_close(const char **args, int count)
{
    const char *log_args[] = {"ics package closing"};
    return callback != NULL ? callback(CB_WRITE_LOG, log_args, 1) : 0;
}
