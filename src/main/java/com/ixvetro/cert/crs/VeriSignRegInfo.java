/*
 * Keeps registration details as a Hashtable of string names to string values. The table is filled
 * either by parsing an '&'-separated name=value string or through named setters that all delegate
 * to setField. Parsed names and values are URL-decoded on the way in, while setField stores values
 * URL-encoded, so a getter returns decoded text for parsed fields but encoded text for set ones.
 * toString(boolean) joins the table back into one string, optionally encoding every name and value
 * once more. Getters return null for names that are absent.
 */
package com.ixvetro.cert.crs;

import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * VeriSign registration info: a set of tag-value pairs, read from and written as
 * '&amp;'-separated <code>name=value</code> strings. Values passed to the setters are stored URL-encoded.
 */
public class VeriSignRegInfo
{

    /**
     * Shared by every getter and setter. Iteration follows the Hashtable's own order, so the order
     * of fields in toString output is not fixed.
     */
    private Hashtable fields;

    public void setAdditionalField6(String s)
    {
        setField("additional_field6", s);
    }

    public String getOrgUnit()
        throws InvalidFormatException
    {
        return (String) fields.get("org_unit");
    }

    public String toString()
    {
        return toString(false);
    }

    /**
     * Setting a mail address also sets embed_email to yes, which, like any setter value, is stored
     * URL-encoded.
     */
    public void setMailEmail(String s)
    {
        setField("mail_email", s);
        setEmbedEmail("yes");
    }

    public String getCorpCompany()
        throws InvalidFormatException
    {
        return (String) fields.get("corp_company");
    }

    public String getMailEmail()
    {
        return (String) fields.get("mail_email");
    }

    public void setCorpCompany(String s)
    {
        setField("corp_company", s);
    }

    public String getEmbedEmail()
    {
        return (String) fields.get("embed_email");
    }

    public String getField(String s)
    {
        return (String) fields.get(s);
    }

    public void setMailStop(String s)
    {
        setField("mailStop", s);
    }

    private void parseRegInfo(String s)
    {
        if (s == null || s.length() == 0)
        {
            return;
        }
        // StringTokenizer skips empty tokens, so 'a=1&&b=2' yields two pairs. 'a=' has only one
        // token and 'a=1=2' has three, and both throw InvalidFormatException.
        StringTokenizer stringtokenizer = new StringTokenizer(s, "&");
        do
        {
            if (!stringtokenizer.hasMoreTokens())
            {
                break;
            }
            StringTokenizer stringtokenizer1 = new StringTokenizer(stringtokenizer.nextToken(), "=");
            if (stringtokenizer1.countTokens() != 2)
            {
                throw new InvalidFormatException("Invalid regInfo string.");
            }
            try
            {
                // A later pair with the same decoded name replaces the earlier value. A decoding
                // failure is rethrown as InvalidFormatException.
                fields.put(Utils.fromURLEncoded(stringtokenizer1.nextToken()), Utils.fromURLEncoded(stringtokenizer1.nextToken()));
            }
            catch (Exception exception)
            {
                throw new InvalidFormatException(exception.toString());
            }
        } while (true);
    }

    public String getAuthenticate()
    {
        return (String) fields.get("authenticate");
    }

    public String getAdditionalField5()
    {
        return (String) fields.get("additional_field5");
    }

    public void setAuthenticate(String s)
    {
        setField("authenticate", s);
    }

    public void setChallenge(String s)
    {
        setField("challenge", s);
    }

    public String toString(boolean flag)
    {
        // A missing or empty table gives null, not an empty string.
        if (fields == null || fields.size() == 0)
        {
            return null;
        }
        StringBuffer stringbuffer = new StringBuffer();
        Enumeration enumeration = fields.keys();
        while (enumeration.hasMoreElements())
        {
            String s = (String) enumeration.nextElement();
            // With the flag set, names and values are encoded here on top of any encoding setField
            // already applied, so a value stored by a setter ends up encoded twice.
            if (flag)
            {
                stringbuffer.append(Utils.toURLEncoded(s));
                stringbuffer.append("=");
                stringbuffer.append(Utils.toURLEncoded((String) fields.get(s)));
            } else
            {
                stringbuffer.append(s);
                stringbuffer.append("=");
                stringbuffer.append((String) fields.get(s));
            }
            // The separator goes only between pairs, so a single field gives 'name=value' with no
            // trailing '&'.
            if (enumeration.hasMoreElements())
            {
                stringbuffer.append("&");
            }
        }

        return stringbuffer.toString();
    }

    public String getCommonName()
    {
        return (String) fields.get("common_name");
    }

    /**
     * Derived from the table, the same state that equals compares.
     */
    public int hashCode()
    {
        return fields.hashCode();
    }

    public String getJobTitle()
    {
        return (String) fields.get("job_title");
    }

    /**
     * When urlEncoded is set, the whole string is URL-decoded before it is split. An encoded '&' or
     * '=' inside a value then acts as a separator. Any parse failure is rethrown as
     * InvalidFormatException.
     */
    public VeriSignRegInfo(String regInfo, boolean urlEncoded)
        throws InvalidFormatException
    {
        fields = new Hashtable();
        try
        {
            String decoded = regInfo;
            if (urlEncoded)
            {
                decoded = Utils.fromURLEncoded(regInfo);
            }
            parseRegInfo(decoded);
        }
        catch (Exception exception)
        {
            throw new InvalidFormatException(exception.toString());
        }
    }

    public void setAdditionalField4(String s)
    {
        setField("additional_field4", s);
    }

    public String getCertType()
    {
        return (String) fields.get("cert_type");
    }

    public void setEmbedEmail(String s)
    {
        setField("embed_email", s);
    }

    public void setEmployeeID(String s)
    {
        setField("employeeID", s);
    }

    /**
     * Keeps a reference to the caller's table rather than a copy, so later changes on either side
     * show in both.
     */
    public VeriSignRegInfo(Hashtable hashtable)
    {
        fields = new Hashtable();
        fields = hashtable;
    }

    public void setCommonName(String s)
    {
        setField("common_name", s);
    }

    public String getAdditionalField4()
    {
        return (String) fields.get("additional_field4");
    }

    /**
     * Compares the two tables, so the names and the exact stored strings must both match; an
     * encoded and a decoded form of one value count as different.
     */
    public boolean equals(VeriSignRegInfo verisignreginfo)
    {
        return fields.equals(verisignreginfo.fields);
    }

    public void setAdditionalField5(String s)
    {
        setField("additional_field5", s);
    }

    public VeriSignRegInfo()
    {
        fields = new Hashtable();
    }

    public String getChallenge()
    {
        return (String) fields.get("challenge");
    }

    public void setCertType(String s)
    {
        setField("cert_type", s);
    }

    public void setOrgUnit(String s)
    {
        setField("org_unit", s);
    }

    /**
     * Every named setter ends here. The name is stored as given, and only the value is
     * URL-encoded.
     */
    public void setField(String name, String value)
    {
        fields.put(name, Utils.toURLEncoded(value));
    }

    public String getAdditionalField6()
    {
        return (String) fields.get("additional_field6");
    }

    public void setJobTitle(String s)
    {
        setField("job_title", s);
    }

    public String getEmployeeID()
    {
        return (String) fields.get("employeeID");
    }

    public String getMailStop()
    {
        return (String) fields.get("mailStop");
    }
}
