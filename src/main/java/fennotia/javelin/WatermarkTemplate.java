package fennotia.javelin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import java.util.Calendar;

public class WatermarkTemplate
{
	private String template = null;
	private int documentId = 0;

	public int offsetX = 0;
	public int offsetY = 0;
	public int width = 0;
	public int height = 0;
	public int gapX = 0;
	public int gapY = 0;
	public int overlayColor = Color.argb(0x46, 0x80, 0x80, 0x80);

	private String resolved = null;

	@SuppressWarnings("unused")
	private WatermarkTemplate()
	{
		template = "";
		documentId = 0;
	}

	public WatermarkTemplate(String template, int documentId)
	{
		this.template = template;
		this.documentId = documentId;
	}

	public String getResolved()
	{
		return resolved == null ? "" : resolved;
	}

	public void resolve(Context context)
	{

		String ftemplate = "";
		int start = 0;
		int index;
		// upper-case the character following each '%'
		do
		{
			// Each '%' and the character after it are copied upper-cased, and scanning resumes
			// past that pair, so "%d/%t" becomes "%D/%T" and "%%d" stays "%%d".
			index = template.indexOf('%', start);
			if (index >= 0)
			{
				String modifier = template.substring(index, Math.min(index + 2, template.length()))
						.toUpperCase();
				ftemplate += template.substring(start, index);
				ftemplate += modifier;
				start = index + 2;
			}
		} while (index >= 0);
		// start can pass the end when the template ends in '%', so the remainder is appended only
		// while start is inside it.
		template = start < template.length() ? ftemplate + template.substring(start) : ftemplate;

		String result = template;
		// process %A
		if (template.indexOf("%A") != -1)
		{
			DocumentCounters documentCounters = DocumentDatabase
					.getCounters(documentId);
			// With no counters, resolve returns early: resolved keeps its previous value, and no
			// other token is replaced.
			if (documentCounters == null)
			{
				// no counters for this document
				return;
			}
			// mask part of the code
			String code = documentCounters.getCode();
			
			// "12345" becomes "***45" and "ABCDEFGHIJ" becomes "ABC***GHIJ"; codes of three
			// characters or fewer are shown whole.
			if (code.length() > 3 && code.length() < 9)
			{
				code = "***" + code.substring(3);
			}
			else if (code.length() >= 9)
			{
				code = code.substring(0, 3) + "***" + code.substring(6);
			}
			result = result.replace("%A", code);

		}
		// process date/time
		Calendar date = Calendar.getInstance();
		if (template.indexOf("%D") != -1)
		{ // date
			// Calendar months start at zero, hence the +1; the result is year-month-day with zero
			// padding.
			result = result.replace("%D",
					String.format("%04d-%02d-%02d", date.get(Calendar.YEAR),
							date.get(Calendar.MONTH) + 1, date.get(Calendar.DATE)));
		}
		if (template.indexOf("%T") != -1)
		{ // time
			result = result.replace(
					"%T",
					String.format("%02d:%02d:%02d",
							date.get(Calendar.HOUR_OF_DAY),
							date.get(Calendar.MINUTE),
							date.get(Calendar.SECOND)));
		}
		// apply other tokens
		if (template.indexOf("%I") != -1)
		{ // device ID
			result = result.replace("%I", JavelinGlobal.getDeviceId());
		}
		if (template.indexOf("%M") != -1)
		{ // build host string
			result = result.replace("%M", Build.HOST);
		}
		if (template.indexOf("%|") != -1)
		{ // newline
			result = result.replace("%|", "\n");
		}
		if (template.indexOf("%U") != -1)
		{ // Google account name
			AccountManager accountManager = AccountManager.get(context);
			if (accountManager != null)
			{
				Account[] accounts = accountManager
						.getAccountsByType("com.google");
				// With no Google account, %U is left in the text unchanged.
				if (accounts != null && accounts.length > 0)
				{
					result = result.replace("%U", accounts[0].name);
				}
			}
		}
		if (template.indexOf("%C") != -1)
		{ // document id
			result = result.replace("%C", String.valueOf(documentId));
		}
		resolved = result;
	}
}
