package com.lanreto.birdiesync.synchronizer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.graphics.drawable.Drawable;

import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------------
// This class describes an account, given its name and type.
//----------------------------------------------------------------------------
public class AccountIdentity
{
    //------------------------------------------------------------------------
    // The empty identity.
    //------------------------------------------------------------------------
    public static final AccountIdentity EMPTY = new AccountIdentity(null, null);

    //------------------------------------------------------------------------
    // The account name.
    //------------------------------------------------------------------------
    public String name;

    //------------------------------------------------------------------------
    // The account type.
    //------------------------------------------------------------------------
    public String type;

    //------------------------------------------------------------------------
    // Set when the account described by a synchronized account does not
    // exist.
    //------------------------------------------------------------------------
    public boolean flagged;

    //------------------------------------------------------------------------
    // Active flag, set by default.
    //------------------------------------------------------------------------
    public boolean active;

    //------------------------------------------------------------------------
    // Enabled flag, set by default.
    //------------------------------------------------------------------------
    public boolean enabled;

    //========================================================================
    // Create an account identity. Empty strings are stored as null.
    //========================================================================
    AccountIdentity(String nameY, String typeY)
    {
        // Empty strings are stored as null so that an empty name or type counts the same as a
        // missing one in isEmpty() and in the null-safe comparisons below.
        if ((nameY != null) && (nameY.length() == 0)) 
            nameY = null;
        
        if ((typeY != null) && (typeY.length() == 0))
            typeY = null;
        
        name = nameY;
        type = typeY;

        // Every new identity starts unflagged, active and enabled. Only fromSynchronizedAccount()
        // ever sets flagged.
        flagged = false;
        active = true;
        enabled = true;
    }

        
    //========================================================================
    // Check if an account identity belongs to the collection of accounts.
    //========================================================================
    static boolean containsAccount(ArrayList<AccountIdentity> accounts, AccountIdentity identity)
    {
        // Linear scan that stops at the first entry whose name and type both match, using the same
        // null-safe comparison as matches(). An empty list gives false. identity must not be null.
        for(AccountIdentity account: accounts)
        {
            if(StringUtils.equalsNullSafe(account.name, identity.name))
            {
                if(StringUtils.equalsNullSafe(account.type, identity.type))
                    return(true);
            }
        }

        return(false);
    }
    
    //========================================================================
    // Create an account identity from an Account object.
    //========================================================================
    public static AccountIdentity fromAccount(Account account)
    {
        // account must not be null. An empty name or type becomes null through the constructor.
        return(new AccountIdentity(account.name, account.type));
    }

    //========================================================================
    // Create an account identity from a SynchronizedAccount object.
    //========================================================================
    public static AccountIdentity fromSynchronizedAccount(SynchronizedAccount synchronizedAccount)
    {
        // A null input gives null, not EMPTY, so callers must check the result before using it.
        if(synchronizedAccount == null)
            return(null);

        AccountIdentity identity = new AccountIdentity(synchronizedAccount.name, synchronizedAccount.type);
        
        // Flag if the synchronized account does not exist.
        
        if(! identity.isEmpty())
        {
            // The existence check runs only for non-empty identities, so an identity with no name
            // and no type is never flagged.
            if(! SyncAccountBase.accountExists(identity))
                identity.flagged = true;
        }
        
        return(identity);
    }
    
    //========================================================================
    // Create a collection of account identities from a collection of
    // SynchronizedAccount objects.
    //========================================================================
    static ArrayList<AccountIdentity> fromSynchronizedAccounts(List<? extends XmlSerializable> synchronizedAccounts)
    {
        ArrayList<AccountIdentity> accounts = new ArrayList<>();
        
        // Every element must be a SynchronizedAccount, or the cast throws ClassCastException.
        // Order and size are kept, and a null element becomes a null entry.
        for(XmlSerializable synchronizedAccount: synchronizedAccounts)
            accounts.add(fromSynchronizedAccount((SynchronizedAccount)synchronizedAccount));
    
        return(accounts);
    }

    //========================================================================
    // Check if two account identities denote the same account.
    //========================================================================
    boolean matches(AccountIdentity identity)
    {
        // identity must not be null. Only name and type are compared; the flags play no part.
        return(StringUtils.equalsNullSafe(name, identity.name) &&
               StringUtils.equalsNullSafe(type, identity.type));
    }

    //========================================================================
    // Check if an account identity denotes the same account as a
    // synchronized account.
    //========================================================================
    boolean matchesAccount(SynchronizedAccount synchronizedAccount)
    {
        // synchronizedAccount must not be null: fromSynchronizedAccount() then returns null and
        // matches() dereferences it. Each call also repeats the account existence check.
        return(matches(fromSynchronizedAccount(synchronizedAccount)));
    }    

    //========================================================================
    // Get the account name.
    //========================================================================
    String getName()
    {
        // Only the returned text is replaced for display. The field itself stays null.
        return(name == null ? AndroidHelper.getContext().getString(R.string.defaultAccountName) : name);
    }
    
    //========================================================================
    // Get the account type.
    //========================================================================
    String getType()
    {
        // A null type is reported as "", the reverse of the normalization done by the constructor.
        return(type == null ? "" : type);
    }

    //------------------------------------------------------------------------
    // Return the icon Drawable.
    //------------------------------------------------------------------------
    public Drawable getIcon()
    {
        Drawable icon = null;

        AccountManager accountManager = AccountManager.get(AndroidHelper.getContext());
        AuthenticatorDescription[] descriptions = accountManager.getAuthenticatorTypes();

        for(AuthenticatorDescription description: descriptions)
        {
            // With a null type this equals() is always false, so no icon is found. The result is
            // null when no authenticator has this type.
            if(description.type.equals(type))
            {
                // Convert application-defined resource ID (from a foreign package!) into a Drawable.
                // Use the Context of our own package.
                
                icon = AndroidHelper.getContext().getPackageManager().getDrawable(description.packageName, description.iconId, null);
                // The first authenticator with a matching type wins.
                break;
            }
        }

        return(icon);
    }

    //========================================================================
    // Get a textual description of the identity.
    //========================================================================
    String describe()
    {
        // Only a fully empty identity shows "<null>/<null>". A partial one prints Java's "null",
        // e.g. name "work" with no type gives "work/null".
        return(isEmpty() ? "<null>/<null>" : (name + "/" + type));
    }

    //========================================================================
    // Check if the identity is the NULL identity.
    //========================================================================
    boolean isEmpty()
    {
        // Both parts must be null. An identity with only a name or only a type is not empty.
        return((name == null) && (type == null));
    }
    
    //========================================================================
    // Check if the account is of the given type.
    //========================================================================
    boolean hasType(String typeY)
    {
        // typeY is not normalized the way the constructor arguments are.
        return(StringUtils.equalsNullSafe(type, typeY));
    }

    //========================================================================
    // Convert as a synchronized account.
    //========================================================================
    public SynchronizedAccount toSynchronizedAccount()
    {
        SynchronizedAccount record = new SynchronizedAccount();
        
        // The raw fields are copied, so null stays null instead of becoming the default name or
        // "".
        record.name = name;
        record.type = type;

        return(record);
    }
}
