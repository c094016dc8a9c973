/*
 * Gathers helpers for one Activity: dialogs and toasts, text cleanup and Cyrillic-to-Latin
 * transliteration, date formatting and day ranges, number formatting, files and bitmaps,
 * connectivity, SMS, input checks, and two background network jobs. The constructor fixes the
 * Activity, three date formats, one reusable progress dialog and the application-wide
 * LocalVariables, and most methods below depend on them. Error reports flow from
 * synchronizeErrorToMail into the shared erroToMail field, which MailSendingProcess reads on a
 * background thread when it builds the mail. A bill return runs from deleteTalonRequest through
 * performPostCall and getPostDataString to a worker thread that deletes local rows on success and
 * reports to the caller's Handler. Many methods catch their own exceptions, log them and return an
 * empty string, null, false or 0.0 instead of throwing.
 */
package com.cyvevel.kaccmn.BuildInPrinter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Toast;

import com.cyvevel.kaccmn.GMailSender;
import com.cyvevel.kaccmn.LocalVariables;
import com.cyvevel.kaccmn.businessProcess.SkyBillGroup;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.json.JSONObject;

public class UtilMain {
    /**
     * The Activity that owns every dialog, toast, permission request and SMS provider insert made
     * here; several button handlers call its finish(), so closing those dialogs ends this screen.
     */
    private Activity context;
    /**
     * Parses and formats plain days as year-month-day, ten characters, in the device's default
     * time zone; shared by CalendareToString, StringToDate and DateToString.
     */
    private SimpleDateFormat dateFormat;
    private LocalVariables localVariables;
    /**
     * Adds 24-hour time with three millisecond digits to the day, giving 23 characters.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Four-digit year, a dash and a two-digit month, seven characters.
     */
    private SimpleDateFormat monthFormat;
    /**
     * Holds the Calendar from the last getCurrentCalendar call; getDefaultBillIdSuffix reads it
     * right after refreshing it.
     */
    private Calendar currentCalendar;
    /**
     * Built once in the constructor and reused by each deleteTalonRequest call, which overwrites
     * its title and message every time.
     */
    private ProgressDialog progressDialog;
    private LogUtil logUtil;
    // Error to mail
    private String inputMail;
    /**
     * Written by synchronizeErrorToMail on the calling thread and read by MailSendingProcess on
     * its background thread when the mail body is built, so a later call that lands before an
     * earlier task reaches that point changes what the earlier task sends.
     */
    private String erroToMail;

    /**
     * The fields are assigned in order inside one try; if a step throws, such as the cast when the
     * application is not a LocalVariables, the error is only logged and the fields after it stay
     * null, so later methods that use them throw or end in their own catch blocks.
     */
    public UtilMain(Activity theContext) {
        // The logger is created before the try so the catch can use it; its tag joins the
        // Activity's class name with -UtilMain.
        logUtil = new LogUtil(theContext.getLocalClassName() + "-UtilMain");
        logUtil.showLogStart("UtilMain()");
        try {
            this.context = theContext;
            timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            monthFormat = new SimpleDateFormat("yyyy-MM");
            this.progressDialog = new ProgressDialog(context);
            localVariables = ((LocalVariables) this.context.getApplication());
            this.inputMail = "errors@mail.example";
        } catch (Exception ex) {
            logUtil.showLogError("UtilMain()", ex);
        }

        logUtil.showLogEnd("UtilMain()");
    }

    /**
     * Builds a three-line report of the Activity class, the caller's function name and the error
     * text, stores it in erroToMail and starts a new MailSendingProcess. The mail goes out in the
     * background and this method returns at once without knowing whether it was delivered;
     * AsyncTask.execute must be called from the main thread.
     */
    public void synchronizeErrorToMail(String function, String Error) {
        String text = "Class name: " + this.context.getLocalClassName() + "\n" +
                "Function: " + function + "\n" +
                "Error: " + Error;
        erroToMail = text;
        MailSendingProcess process = new MailSendingProcess();
        process.execute("");
    }

    /**
     * Same as the String overload but uses the exception's message; a null message appears as the
     * word null in the report, while a null exception throws here because nothing catches it.
     */
    public void synchronizeErrorToMail(String function, Exception Error) {

        String text = "Class name: " + this.context.getLocalClassName() + "\n" +
                "Function: " + function + "\n" +
                "Error: " + Error.getMessage();
        erroToMail = text;
        MailSendingProcess process = new MailSendingProcess();
        process.execute("");
    }


    /**
     * Compose and send an email.
     */
    public class MailSendingProcess extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            logUtil.showLogStart("MailSendingProcess.onPreExecute");
            logUtil.showLogEnd("MailSendingProcess.onPreExecute");
        }

        @Override
        public String doInBackground(String... url) {
            // url[0] is read outside the try, so execute() must get at least one argument, as both
            // callers do with an empty string.
            String firstUrl = url[0];
            try {
                logUtil.showLogStart("MailSendingProcess.doInBackground");
                // Builds the sender from the account fields of the shared LocalVariables, a
                // subject naming the registered organization, and a body with its name and ID,
                // today's date from CalendareToString and the stored erroToMail text. Any failure,
                // including a network error, is only logged, and the task returns null either way,
                // so onPostExecute cannot tell success from failure.
                GMailSender sender = new GMailSender(localVariables.Email, localVariables.EmailPassword);
                sender.createMail("Хэрэглэгч: " + localVariables.mRegistrationName + "байгууллагаас алдаа ирлээ",
                        "Байгууллагын нэр: " + localVariables.mRegistrationName +
                                "\nБайгууллагын ID: " + localVariables.mRegistrationID +
                                "\n Алдаа гарсан огноо:  " + CalendareToString(getCurrentCalendar()) +
                                "\n Алдаа: " + erroToMail
                                , "reporter@mail.example", inputMail);
                sender.sendMail();
                logUtil.showLogEnd("MailSendingProcess.doInBackground");
            } catch (Exception ex) {
                logUtil.showLogError("MailSendingProcess.doInBackground", "Exception: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            logUtil.showLogStart("MailSendingProcess.onPostExecute");
            logUtil.showLogEnd("MailSendingProcess.onPostExecute");
        }
    }

    /**
     * Shows a modal message from the function name and the exception's message, each passed
     * through correctTextValue so null or blank parts read as null or empty. Its only button
     * closes the dialog and then finishes the Activity, so it suits errors the screen cannot
     * continue after. A null exception throws inside the try and is only logged, with no dialog
     * shown.
     */
    public void showErrorAlert(String function, Exception error) {
        logUtil.showLogStart("showErrorAlert(String function, Exception error)");
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
            alertDialog.setTitle("Анхаар");
            alertDialog.setMessage(correctTextValue(function) + "\n АЛДАА: " +
                    correctTextValue(error.getMessage())
            );
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Хаах", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    context.finish();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            logUtil.showLogError("showErrorAlert(String function, Exception error)", ex);
        }
        // Visible log
        logUtil.showLogEnd("showErrorAlert(String function, Exception error)");
    }

    /**
     * String overload: the same dialog and the same finish on close, with the error text cleaned
     * by correctTextValue.
     */
    public void showErrorAlert(String function, String error) {
        logUtil.showLogStart("showErrorAlert(String function, Exception error)");
        try {

            AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
            alertDialog.setTitle("Анхаар");
            alertDialog.setMessage(correctTextValue(function) + "\n АЛДАА: " +
                    correctTextValue(error)
            );
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Хаах", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    context.finish();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            // Visible log
            logUtil.showLogError("showErrorAlert(String function, String error)", ex);
        }
        // Visible log
        logUtil.showLogEnd("showErrorAlert(String function, String error)");
    }

    /**
     * Shows a notice whose single button only dismisses it, so unlike showErrorAlert the Activity
     * stays open; checkConnection uses it for its no-connection warning.
     */
    public void showAlert(String text) {
        //Visible log
        logUtil.showLogStart("showAlert(String text)");
        try {

            AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
            alertDialog.setTitle("Анхаар");
            alertDialog.setMessage(correctTextValue(text)
            );
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Хаах", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            // Visible log
            logUtil.showLogError("showAlert(String text)", ex);
        }
        // Visible log
        logUtil.showLogEnd("showAlert(String text)");
    }

    /**
     * Like showAlert but with a caller-chosen title; only the message goes through
     * correctTextValue, the title is shown as given.
     */
    public void showDialog(String title, String text) {
        //Visible log
        logUtil.showLogStart("showAlert(String text)");
        try {

            AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(correctTextValue(text)
            );
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Хаах", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            // Visible log
            logUtil.showLogError("showAlert(String text)", ex);
        }
        // Visible log
        logUtil.showLogEnd("showAlert(String text)");
    }

    /**
     * Shows text as given, without the null or blank replacement of correctTextValue, and finishes
     * the Activity when its button is pressed.
     */
    public void AlertExit(String text) {
        //Visible log
        logUtil.showLogStart("AlertExit(String text)");
        try {

            AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
            alertDialog.setTitle("Анхаар");
            alertDialog.setMessage(text
            );
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Хаах", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    context.finish();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            // Visible log
            logUtil.showLogError("AlertExit(String text)", ex);
        }
        // Visible log
        logUtil.showLogEnd("AlertExit(String text)");
    }

    /**
     * Asks a fixed yes-or-no question: the negative button only closes the dialog, the positive
     * one closes it and finishes the Activity. Back or an outside tap follows the AlertDialog
     * default and just dismisses it.
     */
    public void AlertExitToSure() {
        // Visible log
        logUtil.showLogStart("AlertExitToSure");
        try {

            AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
            alertDialog.setTitle("Анхаар");
            alertDialog.setMessage("Та гарахдаа итгэлтэй байна уу?"
            );
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Үгүй", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Тийм", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    context.finish();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            logUtil.showLogError("AlertExitToSure", ex);
        }
        // Visible log
        logUtil.showLogEnd("AlertExitToSure");
    }

    /**
     * Toast.makeText throws on a thread without a Looper; that case is caught and logged here, so
     * a call from a worker thread shows nothing.
     */
    public void showToast(String txt) {
        // Visible log
        logUtil.showLogStart("showToast(String txt)");
        try {
            Toast.makeText(this.context, txt, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // Visible log
            logUtil.showLogError("showLogStart(String txt)", ex);
        }
        // Visible log
        logUtil.showLogEnd("showLogStart(String txt)");
    }

    /**
     * Same as showToast with the long duration.
     */
    public void showToastLong(String txt) {
        // Visible log
        logUtil.showLogStart("showToastLong(String txt)");
        try {
            Toast.makeText(this.context, txt, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            // Visible log
            logUtil.showLogError("showToastLong(String txt)", ex);
        }
        // Visible log
        logUtil.showLogEnd("showToastLong(String txt)");
    }

    /**
     * Long toast of the cleaned function name, a fixed label and the cleaned error; a null error
     * shows as the word null after the label.
     */
    public void showToastError(String function, String error) {
        // Visible log
        logUtil.showLogStart("showToastError(String function, String error)");
        try {
            Toast.makeText(this.context, correctTextValue(function) + " АЛДАА: " +
                    correctTextValue(error), Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            logUtil.showLogError("showToastError(String function, String error)", ex);
        }
        // Visible log
        logUtil.showLogEnd("showToastError(String function, String error)");
    }

    /**
     * A null exception throws on getMessage inside the try and is only logged, with no toast.
     */
    public void showToastError(String function, Exception error) {
        // Visible log
        logUtil.showLogStart("showToastError(String function, Exception error)");
        try {
            Toast.makeText(this.context, correctTextValue(function) + " АЛДАА: " +
                    correctTextValue(error.getMessage()), Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            logUtil.showLogError("showToastError(String function, Exception error)", ex);
        }
        // Visible log
        logUtil.showLogEnd("showToastError(String function, Exception error)");
    }

    /**
     * Normalizes text for display: null becomes the word null, otherwise the value is trimmed, and
     * a result that is then empty becomes the word empty. For example "  abc " gives abc, "   "
     * gives empty and null gives null.
     */
    public String correctTextValue(String text) {
        // Visible log
        logUtil.showLogStart("correctTextValue(String text)");
        String result = "";
        try {
            // Trim value if null write null
            if (text == null) {
                result = "null";
            } else {
                result = text.trim();
            }
            if (result.equalsIgnoreCase("")) {
                result = "empty";
            }
        } catch (Exception ex) {
            logUtil.showLogError("correctTextValue(String text)", ex);
        }
        // Visible log
        logUtil.showLogEnd("correctTextValue(String text)");
        return result;
    }

    /**
     * Trims text and turns null into an empty string; unlike correctTextValue, blank input stays
     * empty rather than becoming a word.
     */
    public String fixText(String text) {
        // Visible log
        logUtil.showLogStart("fixText(String text)");
        String result = "";
        try {
            if (text == null) {
                result = "";
            } else {
                result = text.trim();
            }
        } catch (Exception ex) {
            logUtil.showLogError("fixText(String text)", ex);
        }
        // Visible log
        logUtil.showLogEnd("fixText(String text)");
        return result;
    }

    /**
     * Formats the calendar's instant with dateFormat, giving ten characters in year-month-day
     * order; a null calendar is caught and yields an empty string. isDatePassed parses this output
     * back, so it relies on the exact pattern.
     */
    public String CalendareToString(Calendar value) {
        // Visible log
        logUtil.showLogStart("CalendareToString(Calendar calendar)");
        String result = "";
        try {
            result = dateFormat.format(value.getTime());
        } catch (Exception ex) {
            logUtil.showLogError("CalendareToString(Calendar calendar)", ex);
        }
        logUtil.showLogEnd("CalendareToString(Calendar calendar)");
        return result;
    }

    /**
     * Same as CalendareToString but with timeFormat, so the result carries the time down to
     * milliseconds.
     */
    public String CalendareToSecondString(Calendar value) {
        // Visible log
        logUtil.showLogStart("CalendareToString(Calendar calendar)");
        String result = "";
        try {
            result = timeFormat.format(value.getTime());
        } catch (Exception ex) {
            logUtil.showLogError("CalendareToString(Calendar calendar)", ex);
        }
        logUtil.showLogEnd("CalendareToString(Calendar calendar)");
        return result;
    }

    /**
     * Month-only form, seven characters; a null calendar gives an empty string.
     */
    public String CalendareToMonthString(Calendar value) {
        // Visible log
        logUtil.showLogStart("CalendareToMonthString(Calendar calendar)");
        String result = "";
        try {
            result = monthFormat.format(value.getTime());
        } catch (Exception ex) {
            logUtil.showLogError("CalendareToMonthString(Calendar calendar)", ex);
        }
        logUtil.showLogEnd("CalendareToMonthString(Calendar calendar)");
        return result;
    }

    /**
     * Parses with the shared day format, giving midnight of that day in the default time zone;
     * unparseable or null input is logged and returns null, so callers must check. The format is
     * lenient by default, so month 13 rolls into the next year, and text after a valid day is
     * ignored.
     */
    public Date StringToDate(String value) {
        // Visible log
        logUtil.showLogStart("StringToDate(String text)");
        Date result = null;
        try {
            result = dateFormat.parse(value);
        } catch (Exception ex) {
            logUtil.showLogError("StringToDate(String text)", ex);
        }
        logUtil.showLogEnd("StringToDate(String text)");
        return result;
    }

    /**
     * value.getTime() passes epoch milliseconds as a Long, which DateFormat.format(Object) accepts
     * as a Number, so the output matches formatting the Date itself; null input is caught and
     * gives an empty string.
     */
    public String DateToString(Date value) {
        logUtil.showLogStart("DateToString(Date date)");
        String result = "";
        try {
            result = dateFormat.format(value.getTime());
        } catch (Exception ex) {
            logUtil.showLogError("DateToString(Date date)", ex);
        }
        logUtil.showLogEnd("DateToString(Date date)");
        return result;
    }

    /**
     * Returns one Date per day from startDate through the day of endDate, inclusive, each keeping
     * startDate's time of day. The end is pushed one day later so the last day still passes the
     * strict before test; set(year, month, day) leaves the hour fields alone, so the bound keeps
     * endDate's time of day. Example: start on day D at 10:00 and end on day D+2 at 08:00 give a
     * bound of D+3 at 08:00 and three dates, D, D+1 and D+2, at 10:00. A start after the end gives
     * an empty list.
     */
    public ArrayList<Date> getDatesBetween(Date startDate, Date endDate) {
        // Visible log
        logUtil.showLogStart("getDatesBetween(Date startDate, Date endDate)");
        ArrayList<Date> datesInRange = new ArrayList<Date>();
        try {
            Calendar calendar = new GregorianCalendar();
            // A null startDate or endDate throws in setTime and is caught below, returning the
            // still empty list.
            calendar.setTime(startDate);

            Calendar endCalendar = new GregorianCalendar();
            endCalendar.setTime(endDate);
            // The calendar is lenient, so day 32 of a 31-day month rolls over to the 1st of the
            // next month.
            endCalendar.set(endCalendar.get(Calendar.YEAR),
                    endCalendar.get(Calendar.MONTH),
                    endCalendar.get(Calendar.DAY_OF_MONTH) + 1
            );

            while (calendar.before(endCalendar)) {
                datesInRange.add(calendar.getTime());
                calendar.add(Calendar.DATE, 1);
            }
        } catch (Exception ex) {
            logUtil.showLogError("getDatesBetween(Date startDate, Date endDate)", ex);
        }
        // Visible log
        logUtil.showLogEnd("getDatesBetween(Date startDate, Date endDate)");
        return datesInRange;
    }

    /**
     * Steps day by day from a clone of firstCalendar, so the caller's calendar is not moved,
     * toward the last day of endCalendar's month. The bound is a calendar for now whose date
     * fields are replaced, so it keeps the current time of day, and the loop stops at the first
     * step not strictly before it. Example: first on day 10 at 00:00 of a 31-day month, end in
     * that month, current time 15:00: the bound is day 31 at 15:00 and days 10 to 31, 22 dates,
     * are returned.
     */
    public ArrayList<Date> getDatesBetween(Calendar firstCalendar, Calendar endCalendar) {
        ArrayList<Date> datesInRange = new ArrayList<Date>();
        // Visible log
        logUtil.showLogStart("getDatesBetween(Calendar firstCalendar, Calendar endCalendar)");
        try {
            Calendar theCalendar = (Calendar) firstCalendar.clone();
            Calendar calendar = new GregorianCalendar();
            calendar.set(endCalendar.get(Calendar.YEAR),
                    endCalendar.get(Calendar.MONTH),
                    endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            );
            while (theCalendar.before(calendar)) {
                datesInRange.add(theCalendar.getTime());
                theCalendar.add(Calendar.DATE, 1);
            }
        } catch (Exception ex) {
            logUtil.showLogError("getDatesBetween(Calendar firstCalendar, Calendar endCalendar)", ex);
        }
        // Visible log
        logUtil.showLogEnd("getDatesBetween(Calendar firstCalendar, Calendar endCalendar)");
        return datesInRange;
    }

    /**
     * AlertDialog closes itself after any button press, so the empty neutral listener is enough to
     * dismiss it. Unlike the alert methods above, there is no try block or logging, so an error
     * here reaches the caller.
     */
    public void showTitleDialog(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setNeutralButton("Хаах", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No action needed here
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Same dialog, but the button finishes the Activity; back or an outside tap only dismisses it,
     * since no cancel listener is set.
     */
    public void showTitleDialogAndExit(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setNeutralButton("Хаах", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the Activity result before finishing: the negative button returns RESULT_CANCELED and
     * the positive one RESULT_OK to the Activity that started this one for a result. Dismissing by
     * back or an outside tap sets no result and finishes nothing.
     */
    public void showConfirmDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Та сонголтоо хийнэ үү");
        builder.setMessage(text);

        builder.setNegativeButton("Хаах", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.setResult(Activity.RESULT_CANCELED);
                context.finish();
            }
        });

        builder.setPositiveButton("Хаах", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.setResult(Activity.RESULT_OK);
                context.finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Writes the string to path through FileWriter, replacing any existing file, and returns that
     * File, or null if opening or writing fails, for example when a parent folder is missing,
     * since no folders are created here. FileWriter uses the platform default charset, which is
     * UTF-8 on Android.
     */
    public File createFile(String json, String path) {

        File fileWithinMyDir = new File(path);
        logUtil.showLogStart("createFile");
        try {
            // Write the file.
            Writer output = null;
            output = new BufferedWriter(new FileWriter(fileWithinMyDir));
            output.write(json);
            output.close();
        } catch (Exception ex) {
            logUtil.showLogError("createFile", ex);
            logUtil.showLogEnd("createFile");
            fileWithinMyDir = null;
            return fileWithinMyDir;
        }
        logUtil.showLogEnd("createFile");
        return fileWithinMyDir;
    }

    /**
     * Writes the bitmap as PNG to path/filename.png, so path /a/b and filename x give /a/b/x.png,
     * deleting any existing file of that name first. PNG is lossless, so the quality 100 does not
     * change the output. Any exception, including a null bitmap, gives false; true means the write
     * finished.
     */
    public boolean storeImage(Bitmap imageData, String path, String filename) {
        logUtil.showLogStart("storeImage");
        String iconsStoragePath = path;
        try {
            File sdIconStorageDir = new File(iconsStoragePath);

            // mkdirs returns false both on failure and when the folder already exists, so its
            // result is ignored; a real failure shows up as FileNotFoundException when the stream
            // is opened.
            sdIconStorageDir.mkdirs();
            String filePath = sdIconStorageDir.toString() + "/" + filename + ".png";
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            imageData.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException ex) {
            logUtil.showLogError("storeImage", "FileNotFoundException: " + ex.getMessage());
            return false;
        } catch (IOException ex) {
            logUtil.showLogError("storeImage", "IOException: " + ex.getMessage());
            return false;
        } catch (Exception ex) {
            logUtil.showLogError("storeImage", ex);
            return false;
        }
        logUtil.showLogEnd("storeImage");
        return true;
    }

    /**
     * Deletes only the direct entries of the folder; File.delete fails on a subfolder that still
     * has content, and each delete result is ignored, so true means the listing ran, not that the
     * folder is empty. A path that is not a folder gives false, and a null listing from an I/O
     * error throws and is caught as false.
     */
    public boolean clearFolder(String path) {
        File dir = new File(path);
        logUtil.showLogStart("clearFolder");
        try {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
                logUtil.showLogEnd("clearFolder");
                return true;
            } else {
                logUtil.showLogState("clearFolder", "File of Path: " + path + " is not directory folder");
                logUtil.showLogEnd("clearFolder");
                return false;
            }
        } catch (Exception ex) {
            logUtil.showLogError("clearFolder", ex);
            logUtil.showLogEnd("clearFolder");
            return false;
        }
    }

    /**
     * True when the primary external storage is mounted, writable or read-only; removed, unmounted
     * or shared states give false.
     */
    public boolean isExternalStorageReadable() {
        logUtil.showLogStart("clearFolder");
        boolean result = false;
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {
            logUtil.showLogError("clearFolder", ex);
        }
        logUtil.showLogEnd("clearFolder");
        return result;
    }

    /**
     * Runtime permission checks only run on M and later; older versions skip the request. The
     * request is asynchronous: the answer arrives later in the Activity's
     * onRequestPermissionsResult with the given request code, after this method has returned.
     */
    public void getStoragePermission(int request) {
        logUtil.showLogStart("getStoragePermission(int request)");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        }
        logUtil.showLogEnd("getStoragePermission(int request)");
    }

    public boolean talonBitmapExists(boolean isDouble) {
        boolean result = false;
        try {
            // The result is true only when every bitmap exists: A to D, and with isDouble also
            // A2 to D2.
            result = isFileExists(LocalVariables.BillBitmapPath + "bitMapTalonA.png");
            result &= isFileExists(LocalVariables.BillBitmapPath + "bitMapTalonB.png");
            result &= isFileExists(LocalVariables.BillBitmapPath + "bitMapTalonC.png");
            result &= isFileExists(LocalVariables.BillBitmapPath + "bitMapTalonD.png");
            if (isDouble) {
                result &= isFileExists(LocalVariables.BillBitmapPath + "bitMapTalonA2.png");
                result &= isFileExists(LocalVariables.BillBitmapPath + "bitMapTalonB2.png");
                result &= isFileExists(LocalVariables.BillBitmapPath + "bitMapTalonC2.png");
                result &= isFileExists(LocalVariables.BillBitmapPath + "bitMapTalonD2.png");
            }
        } catch (Exception ex) {
            // Any exception while checking counts as missing.
            result = false;
        }
        return result;
    }

    /**
     * True if anything exists at the path, file or folder, since File.exists does not tell them
     * apart; an invalid path gives false.
     */
    public boolean isFileExists(String fullpathname) {
        try {
            File file = new File(fullpathname);
            if (file.exists() == false) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Opens a system chooser for ACTION_GET_CONTENT with the path parsed as a Uri and the CSV MIME
     * type; startActivity is used, so the picked item is not returned to this Activity.
     */
    public void openFolder(String path) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        Uri uri = Uri.parse(path);
        intent.setDataAndType(uri, "text/csv");
        context.startActivity(Intent.createChooser(intent, "Фолдерт нэвтрэх"));
    }

    /**
     * Rounds half up at scale decimal places through BigDecimal, which works on the exact binary
     * value of the double: 0.125 is exact and becomes 0.13, but 2.675 is stored slightly below and
     * becomes 2.67. A negative scale returns 0.0, and NaN or infinity make BigDecimal throw
     * NumberFormatException, an IllegalArgumentException, which is caught and also gives 0.0.
     */
    private double round(double value, int scale) {
        logUtil.showLogStart("round(double value, int scale)");
        double result = 0.0d;
        try {
            if (scale < 0) {
                logUtil.showLogState("round(double value, int scale)", "scale: " + scale + " also: scale < 0");
                logUtil.showLogEnd("AlertExitToSure");
                return result;
            }
            result = new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
        } catch (IllegalArgumentException ex) {
            logUtil.showLogError("AlertExitToSure", "IllegalArgumentException: " + ex.getMessage());
        } catch (Exception ex) {
            logUtil.showLogError("AlertExitToSure", ex);
        }
        logUtil.showLogEnd("AlertExitToSure");
        return result;
    }

    /**
     * Rounds to two places, then prints exactly two decimals with no grouping; String.format uses
     * the default locale, and the replace turns a comma decimal separator into a point, so 1234.5
     * gives 1234.50 in any such locale. NaN prints as 0.00 through round's fallback.
     */
    public String formatDouble(double value) {
        logUtil.showLogStart("formatDouble(double value)");
        String result = null;
        try {
            Double rounded = round(value, 2);
            result = String.format("%.2f", rounded).replace(",", ".");
        } catch (Exception ex) {
            logUtil.showLogError("AlertExitToSure", ex);
        }
        logUtil.showLogEnd("formatDouble(double value)");
        return result;
    }

    /**
     * Uses the default locale's number format with the grouping separator forced to a comma,
     * keeping the locale's decimal separator and its default of at most three fraction digits. In
     * a locale whose decimal separator is a point, 1234567.5 gives 1,234,567.5. If the locale's
     * format is not a DecimalFormat, the cast throws and null is returned.
     */
    public String getSeparatedAmount(double item) {
        logUtil.showLogStart("getSeparatedAmount(double item)");
        String result = null;
        try {
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
            symbols.setGroupingSeparator(',');
            formatter.setDecimalFormatSymbols(symbols);
            result = formatter.format(item);
        } catch (Exception ex) {
            logUtil.showLogError("getSeparatedAmount(double item)", ex);
        }
        logUtil.showLogEnd("getSeparatedAmount(double item)");
        return result;
    }

    /**
     * Rounds to two places, prints and parses back to a double before grouping, so trailing zeros
     * vanish: 1234.5 gives 1,234.5 and 1234.567 gives 1,234.57. The comma replace is needed
     * because Double.valueOf only accepts a point as decimal separator.
     */
    public String formatDoubleHundred(double value) {
        logUtil.showLogStart("formatDoubleHundred(double value)");
        String result = null;
        try {
            Double rounded = round(value, 2);
            String number = String.format("%.2f", rounded).replace(",", ".");
            result = getSeparatedAmount(Double.valueOf(number));
        } catch (Exception ex) {
            logUtil.showLogError("formatDoubleHundred(double value)", ex);
        }
        logUtil.showLogEnd("formatDoubleHundred(double value)");
        return result;
    }

    public Bitmap getBitmapFromView(View view) {
        // Visible log
        logUtil.showLogStart("getBitmapFromView(View view)");
        Bitmap result = null;
        Canvas canvas = null;
        try {
            // The bitmap is sized from the view's current layout. A view that has not been laid
            // out has a width or height of 0, which makes createBitmap throw. canvas then stays
            // null, nothing is drawn below and null is returned.
            result = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(result);
            Drawable bgDrawable = view.getBackground();
            // A view without a background returns null at once, so only views with a background
            // are captured; the bitmap already created is discarded.
            if (bgDrawable == null) {
                logUtil.showLogState("formatDoubleHundred(double value)", "Does not have background so it turns null");
                return null;
            } else {
                bgDrawable.draw(canvas);
            }
        } catch (Exception ex) {
            logUtil.showLogError("formatDoubleHundred(double value)", ex);
        }

        // The view is drawn over its background into the same canvas whenever the canvas was
        // created, including after a failure while drawing the background.
        if (canvas != null) {
            view.draw(canvas);
        }
        // Visible log
        logUtil.showLogEnd("formatDoubleHundred(double value)");
        return result;
    }

    /**
     * Binary megabytes, 1024 times 1024 bytes: 3145728 bytes give 3.0 and 524288 give 0.5.
     */
    public double getByteToMB(int byteCount) {
        logUtil.showLogStart("getByteToMB");
        logUtil.showLogEnd("getByteToMB");
        return ((double) byteCount) / 1048576.0d;
    }

    /**
     * Binary kilobytes: 1536 bytes give 1.5.
     */
    public double getByteToKB(int byteCount) {
        logUtil.showLogStart("getByteToKB");
        logUtil.showLogEnd("getByteToKB");
        return ((double) byteCount) / 1024.0d;
    }

    /**
     * Replaces ө, Ө, Ү and ү with e, @, Y and v, one character each, so the length is unchanged
     * and every other character passes through. A null text throws, since nothing is caught.
     */
    public String FixForRussianFont(String text) {
        logUtil.showLogStart("FixForRussianFont(String text)");
        String result = text.replace('ө', 'e').replace('Ө', '@').replace('Ү', 'Y').replace('ү', 'v');
        logUtil.showLogEnd("FixForRussianFont(String text)");
        return result;
    }

    /**
     * Transliterates lower and upper case Cyrillic by a chain of replacements; every output is
     * Latin, so no replacement feeds a later one. Some letters become two characters (ч to ch, Ш
     * to SH), щ, ъ and their capitals are removed, and ө, ү fold into o, u, so the output can be
     * longer or shorter and cannot be turned back. Example: Чөлөө becomes CHoloo. Unlisted
     * characters, such as digits, are kept; null throws.
     */
    public String ConvertToLatin(String text) {
        logUtil.showLogStart("ConvertToLatin(String text)");
        String result = text.replace('а', 'a').replace('б', 'b').replace('в', 'v')
                .replace('г', 'g').replace('д', 'd').replace("е", "ye")
                .replace("ё", "yo").replace('ж', 'j').replace('з', 'z').replace('и', 'i')
                .replace('й', 'i').replace('к', 'k').replace('л', 'l').replace('м', 'm')
                .replace('н', 'n').replace('о', 'o').replace('ө', 'o').replace('п', 'p')
                .replace('р', 'r').replace('с', 's').replace('т', 't').replace('у', 'u')
                .replace('ү', 'u').replace('ф', 'f').replace('х', 'h').replace('ц', 'c')
                .replace("ч", "ch").replace("ш", "sh").replace("щ", "")
                .replace('ь', 'i').replace("ъ", "").replace("ы", "ii")
                .replace("э", "e").replace("ю", "yu").replace("я", "ya")
                .replace('А', 'A').replace('Б', 'B').replace('В', 'V').replace('Г', 'G')
                .replace('Д', 'D').replace("Е", "YE").replace("Ё", "YO").replace('Ж', 'J')
                .replace('З', 'Z').replace('И', 'I').replace('Й', 'I').replace('К', 'K')
                .replace('Л', 'L').replace('М', 'M').replace('Н', 'N').replace('О', 'O')
                .replace('Ө', 'O').replace('П', 'P').replace('Р', 'R').replace('С', 'S')
                .replace('Т', 'T').replace('У', 'U').replace('Ү', 'U').replace('Ф', 'F')
                .replace('Х', 'H').replace('Ц', 'C').replace("Ч", "CH").replace("Ш", "SH")
                .replace("Щ", "").replace('Ь', 'I').replace("Ъ", "")
                .replace("Ы", "II").replace("Э", "E").replace("Ю", "YU")
                .replace("Я", "YA");
        logUtil.showLogEnd("ConvertToLatin(String text)");
        return result;
    }

    /**
     * Concatenates the Latin forms in Cyrillic alphabet order into one string with no separators,
     * so entry boundaries are lost; it includes ĭ, ö and ü, which ConvertToLatin never produces,
     * and the two empty entries add nothing.
     */
    public String getAllLatings() {
        String text = "";
        text = text + "a";
        text = text + "b";
        text = text + "v";
        text = text + "g";
        text = text + "d";
        text = text + "ye";
        text = text + "yo";
        text = text + "j";
        text = text + "z";
        text = text + "i";
        text = text + "ĭ";
        text = text + "k";
        text = text + "l";
        text = text + "m";
        text = text + "n";
        text = text + "o";
        text = text + "ö";
        text = text + "p";
        text = text + "r";
        text = text + "s";
        text = text + "t";
        text = text + "u";
        text = text + "ü";
        text = text + "f";
        text = text + "h";
        text = text + "c";
        text = text + "ch";
        text = text + "sh";
        text = text + "";
        text = text + "i";
        text = text + "";
        text = text + "ii";
        text = text + "e";
        text = text + "yu";
        text = text + "ya";
        return text;
    }

    /**
     * Centers text in a field of len characters by padding len spaces on each side and cutting len
     * characters around the middle. Example: AB with len 6 gives 14 characters, mid 7, start 4,
     * end 10, so two spaces, AB, two spaces; with len 5 the start is 6 minus 2, so the extra space
     * falls on the right. Longer text is cut to its middle: ABCDEFGH with len 4 gives CDEF.
     */
    public String getCenterString(String text, int len) {
        // Visible log
        logUtil.showLogStart("getCenterString");
        String result = null;
        try {
            String out = String.format("%" + len + "s%s%" + len + "s", "", text, "");
            // out.length() / 2 is integer division done before the float conversion, so an odd
            // length rounds down.
            float mid = (out.length() / 2);
            float start = mid - (len / 2);
            float end = start + len;
            result = out.substring((int) start, (int) end);
        } catch (Exception ex) {
            logUtil.showLogError("getCenterString", ex);
        }
        // Visible log
        logUtil.showLogStart("getCenterString");
        return result;
    }

    /**
     * Appends one dash per pass until the length reaches len, so len 3 gives --- and zero or a
     * negative len gives an empty string.
     */
    public String getHorizontalLine(int len) {
        // Visible log
        logUtil.showLogEnd("getHorizontalLine");
        String out = "";
        while (out.length() < len) {
            out = out + "-";
        }
        // Visible log
        logUtil.showLogEnd("getHorizontalLine");
        return out;
    }

    /**
     * Returns a fresh Calendar for the current moment on each call and also keeps it in
     * currentCalendar.
     */
    public Calendar getCurrentCalendar() {
        currentCalendar = Calendar.getInstance();
        return currentCalendar;
    }

    /**
     * A true result only means a Wi-Fi or mobile link is up or coming up, not that a server can be
     * reached.
     */
    public boolean checkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Only Wi-Fi and mobile are checked. getNetworkInfo returns null on devices without
        // that radio, which counts as not connected. With no connection, the user is shown an
        // alert before false is returned.
        if (wifi != null && wifi.isConnectedOrConnecting()) {
            return true;
        } else if (mobile != null && mobile.isConnectedOrConnecting()) {
            return true;
        } else {
            showAlert("Интернетэд холбогдоно уу.");
            return false;
        }
    }

    /**
     * Reads one char at a time until -1 and returns the whole text; characters outside the basic
     * plane arrive as two chars and stay in order. The reader is not closed here, so the caller
     * keeps that duty. An IOException returns null rather than the partial text.
     */
    public String readAll(Reader rd) {
        logUtil.showLogStart("getSeparatedAmount(double item)");
        StringBuilder sb = new StringBuilder();
        int cp;
        try {
            while ((cp = rd.read()) != -1) {
                sb.append((char) cp);
            }
        } catch (IOException ex) {
            logUtil.showLogError("readAll", "IOException: " + ex.getMessage());
            return null;
        }
        logUtil.showLogStart("readAll");
        return sb.toString();
    }

    /**
     * Returns the 16-byte MD5 digest of data; the same input always gives the same bytes, and a
     * runtime without MD5 throws NoSuchAlgorithmException to the caller.
     */
    public byte[] encryptMD5(byte[] data) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data);

        return md5.digest();
    }

    /**
     * Sends the text by SMS through the default SmsManager with no sent or delivery callbacks, so
     * a later network failure is not reported. It then inserts a row into the sent box provider so
     * the message is listed there, and shows a toast with the number. Any exception, such as a
     * SecurityException without SMS permission, skips the remaining steps and is only logged.
     */
    public void sendMessage(String phoneNumber, String text) {
        logUtil.showLogStart("sendMessage");
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNumber, null, text, null, null);
            ContentValues values = new ContentValues();
            values.put("address", phoneNumber);
            values.put("body", text);
            context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            showToast(phoneNumber + " дугаарлуу талоны мэдээлэл илгээгдсэн.");
        } catch (Exception ex) {
            logUtil.showLogError("sendMessage", ex);
        }
        logUtil.showLogEnd("sendMessage");
    }

    /**
     * The InternetAddress constructor parses the text and validate applies stricter syntax rules;
     * an AddressException from either gives false, while other exceptions reach the caller.
     */
    public boolean isValidEmailAddress(String email) {
        boolean result = true;
        try {
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
        } catch (AddressException e) {
            result = false;
        }
        return result;
    }

    /**
     * Accepts exactly ten ASCII digits and nothing else: 0123456789 passes, while 012-345-6789 or
     * nine digits fail. A null number throws inside the try and gives false.
     */
    public boolean isValidPhoneNumber(String number) {
        boolean result = true;
        String regexStr = "^[0-9]{10}$";
        try {
            if (number.matches(regexStr)) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Prepares the shared progress dialog, sends the bill's internal code and creation date as
     * form fields, and puts the token key, plus the IMEI when one is set, into the query of the
     * return URL. The network call, local deletes and Handler messages happen in performPostCall.
     */
    public void deleteTalonRequest(final Handler thehandler, final SkyBillGroup theTalon) {
        progressDialog.setMessage("Талон буцаалт");
        progressDialog.setTitle("Серверээс хариу хүлээж байна");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
        HashMap<String, String> keys = new HashMap<>();
        keys.put("billID", theTalon.getInternalCode());
        keys.put("date", theTalon.getCREATEDDATE());

        String fullUrl;
        // An empty IMEI leaves the imei parameter out of the query entirely rather than sending it
        // empty.
        if (LocalVariables.IMEI.equalsIgnoreCase("")) {
            fullUrl = LocalVariables.URL_RETURN_BILL + "?key=" + LocalVariables.mTokenKey;
        } else {
            fullUrl = LocalVariables.URL_RETURN_BILL + "?key=" + LocalVariables.mTokenKey
                    + "&imei=" + LocalVariables.IMEI;
        }
        performPostCall(fullUrl, keys, thehandler, theTalon);
    }

    /**
     * Posts the form on a new thread and reports to thehandler: what 11 with YES when the reply's
     * success field is true and both local deletes succeed, and what 22 with an error text
     * otherwise. The Handler delivers on its own Looper, so the caller can update its UI in
     * handleMessage, while this thread touches no views.
     */
    public void performPostCall(final String requestURL,
                                final HashMap<String, String> postDataParams,
                                final Handler thehandler,
                                final SkyBillGroup theTalon) {
        // Showing the dialog needs the main thread, so this method must be called from there.
        if (!progressDialog.isShowing())
            progressDialog.show();
        Thread postThread = new Thread() {
            @Override
            public void run() {
                logUtil.showLogStart("performPostCall.Thread.Run");
                try {
                    URL url;
                    String response = "";
                    HttpURLConnection conn;

                    url = new URL(requestURL);
                    conn = (HttpURLConnection) url.openConnection();
                    // Connect and read each wait up to 15000 ms; a timeout throws and the catch
                    // below turns it into a what 22 message.
                    conn.setReadTimeout(15000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getPostDataString(postDataParams));

                    writer.flush();
                    writer.close();
                    os.close();
                    int responseCode = conn.getResponseCode();

                    // Any status other than 200 leaves response empty; new JSONObject of an empty
                    // string then throws, so such replies end in the catch with that exception's
                    // message.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        // readLine drops line breaks, so a multi-line body is joined into one line
                        // before parsing, which JSON tolerates.
                        while ((line = br.readLine()) != null) {
                            response += line;
                        }
                        br.close();
                    } else {
                        response = "";
                    }
                    conn.disconnect();
                    Message message;
                    JSONObject jsonResponse = new JSONObject(response);
                    String mResponse = response;
                    // getString throws when the reply has no success field; it coerces values to
                    // text, so a boolean true and the string true both pass the case-insensitive
                    // check below.
                    response = jsonResponse.getString("success");
                    // Check success
                    if (response.equalsIgnoreCase("true")) {
                        // The group row is removed before its detail rows, which are keyed by the
                        // group's unique id; if the first delete fails the details stay, and if
                        // the second fails the group is already gone while the handler still gets
                        // what 22.
                        if (localVariables.database.removeSkyBillGroup(theTalon)) {
                            if (localVariables.database.removeSkyBillGroupDtl(theTalon.getGROUPUNIQID())) {
                                message = thehandler.obtainMessage(11, "YES");
                                message.sendToTarget();
                            } else {
                                message = thehandler.obtainMessage(22, "Өгөгдлийн сангаас устсангүй");
                                message.sendToTarget();
                            }

                        } else {
                            message = thehandler.obtainMessage(22, "Өгөгдлийн сангаас устсангүй");
                            message.sendToTarget();
                        }

                    } else {
                        // A false or other success value sends the whole raw JSON reply as the
                        // error text.
                        message = thehandler.obtainMessage(22, mResponse);
                        message.sendToTarget();
                    }

                } catch (Exception e) {
                    // The exception message can be null, in which case the handler receives a what
                    // 22 message whose obj is null.
                    logUtil.showLogError("performPostCall.Thread.Run", e.getMessage());
                    Message message = thehandler.obtainMessage(22, e.getMessage());
                    message.sendToTarget();

                }
                logUtil.showLogEnd("performPostCall.Thread.Run");
            }

        };
        postThread.start();
        if (progressDialog.isShowing()) {
            logUtil.showLogEnd("performPostCall");
            progressDialog.dismiss();
        }
    }

    /**
     * Joins the entries as key=value pairs separated by & and URL-encodes both sides in UTF-8,
     * which turns spaces into +: billID 7 and date a b give billID=7&date=a+b. HashMap order is
     * not defined, so the pairs may come in either order. A null key or value throws in the loop
     * and is caught, returning only the pairs built before it.
     */
    public String getPostDataString(HashMap<String, String> params) {
        logUtil.showLogStart("getPostDataString");
        StringBuilder result = new StringBuilder();
        try {
            boolean first = true;

            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The flag puts & between pairs but not before the first one.
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            logUtil.showLogError("getPostDataString", "UnsupportedEncodingException: " + ex.getMessage());
        } catch (Exception ex) {
            logUtil.showLogError("getPostDataString", ex);
        }
        logUtil.showLogEnd("getPostDataString");
        return result.toString();
    }

    /**
     * Encodes the whole bitmap as PNG bytes in memory; PNG is lossless, so the quality argument
     * has no effect. Nothing is caught, so a null bitmap throws to the caller.
     */
    public byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Sized by the drawable's intrinsic width and height; a drawable without an intrinsic size
     * reports -1, which makes createBitmap throw IllegalArgumentException to the caller. Opaque
     * drawables use RGB_565, two bytes per pixel and no alpha; any other opacity keeps
     * transparency with ARGB_8888 at four bytes per pixel.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap.Config config;
        if (drawable.getOpacity() != PixelFormat.OPAQUE) {
            config = Bitmap.Config.ARGB_8888;
        } else {
            config = Bitmap.Config.RGB_565;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(bitmap);
        // A drawable only paints inside its bounds, and the default bounds are empty, so without
        // setBounds the bitmap would stay blank.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Compares the given year-month-day text with today, both parsed to midnight in the default
     * time zone so the time of day drops out; today itself counts as passed, since compareTo 0
     * gives true. Unparseable input shows the error dialog, whose button finishes the Activity,
     * and returns true.
     */
    public boolean isDatePassed(String date) {
        boolean result = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        int compareTo;
        Date date1=null;// yyyy-MM-dd
        Date date2=null;
        try {
            date1 = sdf.parse(date);
            // Today is turned into text and parsed back so its time of day is cut off before the
            // comparison.
            date2 = sdf.parse(CalendareToString(getCurrentCalendar()));
            compareTo = date1.compareTo(date2);
        } catch (Exception ex) {
            showErrorAlert("MainUtil.isDatePassed()", ex);
            return true;
        }

        if (compareTo <= 0) {
            result = true;
        }
        return result;
    }
    /**
     * Looks up the two characters from firstNum to lastNum in a table of codes from 02 up to 36
     * that yield Cyrillic capitals in alphabet order. Bounds outside the text throw
     * StringIndexOutOfBoundsException, which is not caught.
     */
    private String  switchFromNumberToAlphabet(int firstNum,int lastNum,String text){
        String theText=text;
        switch (theText.substring(firstNum,lastNum)) {
            case "02":
                theText="А";
                break;
            case "03":
                theText="Б";
                break;
            case "04":
                theText="В";
                break;
            case "05":
                theText="Г";
                break;
            case "06":
                theText="Д";
                break;
            case "07":
                theText="Е";
                break;
            case "08":
                theText="Ё";
                break;
            case "09":
                theText="Ж";
                break;
            case "10":
                theText="З";
                break;
            case "11":
                theText="И";
                break;
            case "12":
                theText="Й";
                break;
            case "13":
                theText="К";
                break;
            case "14":
                theText="Л";
                break;
            case "15":
                theText="М";
                break;
            case "16":
                theText="Н";
                break;
            case "17":
                theText="О";
                break;
            case "18":
                theText="Ө";
                break;
            case "19":
                theText="П";
                break;
            case "20":
                theText="Р";
                break;
            case "21":
                theText="С";
                break;
            case "22":
                theText="Т";
                break;
            case "23":
                theText="У";
                break;
            case "24":
                theText="Ү";
                break;
            case "25":
                theText="Ф";
                break;
            case "26":
                theText="Х";
                break;
            case "27":
                theText="Ц";
                break;
            case "28":
                theText="Ч";
                break;
            case "29":
                theText="Ш";
                break;
            case "30":
                theText="Щ";
                break;
            case "31":
                theText="Ъ";
                break;
            case "32":
                theText="Ь";
                break;
            case "34":
                theText="Э";
                break;
            case "35":
                theText="Ю";
                break;
            case "36":
                theText="Я";
                break;
        }
        return theText;
    }
    /**
     * Rebuilds a register text from digit codes: the first two pairs become letters through the
     * table and the rest from position 4 is appended. Example: 0203123456 gives А and Б, so the
     * result is АБ123456. Input shorter than four characters, or null, throws to the caller.
     */
    public String ConvertToRegisterTextFromNumber(String registerNumber) {
        String theText=registerNumber;
        String firstAlpha= switchFromNumberToAlphabet(0,2,theText);
        String secondAlpha= switchFromNumberToAlphabet(2,4,theText);
        return firstAlpha+secondAlpha+theText.substring(4);
    }
    /**
     * Builds a six-digit number from the current time as 100000 plus hour times 10000, minute
     * times 100 and second: at 14:05:09 that is 100000 + 140000 + 500 + 9 = 240509. Values run
     * from 100000 at midnight to 335959 at 23:59:59 and repeat each day, and two calls in the same
     * second give the same suffix.
     */
    public String getDefaultBillIdSuffix(){
        // This call refreshes currentCalendar, which is read on the next lines, so it must come
        // first.
        getCurrentCalendar();
        int second=currentCalendar.get(Calendar.SECOND);
        int minute=currentCalendar.get(Calendar.MINUTE);
        int hourofday=currentCalendar.get(Calendar.HOUR_OF_DAY);

        int suffix=(hourofday*10000)+100000+(minute*100)+second;
        return String.valueOf(suffix);
    }

}
