/*
 * Maintains a map from transaction GID to the balance shown beside that transaction, for one
 * account or, through loadAllAccounts, for all of the user's accounts. load and loadAllAccounts
 * start a search with this object as the delegate. searchThreadDidFinishSearchWithResult turns the
 * returned list into per-account balances, replaces the map in one assignment and then tells the
 * optional delegate. The constructor registers for transaction and account-balance notifications,
 * and any that concern the held account trigger load again, so balances follow edits without
 * polling.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TransactionsBalanceResults implements SearchThreadDelegate, NotificationObserver {


    public Account account;

    /**
     * volatile, so a map swapped in on one thread is seen by readers on other threads; keyed by
     * transaction GID.
     */
    volatile HashMap<String, Double> transactionBalances;

    public TransactionsBalanceResultsDelegate delegate;



    /**
     * The account and its id must be non-null, because notifDetected compares every relevant event
     * against account.getId().
     */
    public TransactionsBalanceResults(Account ac)
    {
       account = ac;
       transactionBalances = new HashMap<String, Double>();


        ObdeTraManager.addObserver(this,"MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");

    }

    public static TransactionsBalanceResults createWithAccount(Account acc)
    {
        TransactionsBalanceResults result = new TransactionsBalanceResults(acc);

        return result;
    }


    /**
     * Unregisters from all notifications when collected and empties the current map.
     */
    @Override
    protected void finalize(){

        ObdeTraManager.removeObserver(this);
        transactionBalances.clear();

    }

    @Override
    public void notifDetected(String notificationName, Object notifObject, Object userInfo) {
        if ((notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) || (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) || (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")))
        {
            // The three transaction events carry the Transaction as notifObject; a transaction
            // without an account is ignored.
            Transaction tr = (Transaction)notifObject;

            if (tr.getAccount() != null)
            {
                if( tr.getAccount().getId().longValue() == account.getId().longValue())
                    load();
            }
        }

        else if (notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED"))
        {
            // This event carries the Account itself, matched by numeric id.
            Account acc = (Account)notifObject;
            if (acc.getId().longValue() == account.getId().longValue())
                load();
        }
    }



    /**
     * Starts a search of this account's transactions with "date" as the sort field, an empty
     * search string and this object as the delegate. Results arrive in
     * searchThreadDidFinishSearchWithResult.
     */
    public void load() {
        ObdeTraManager.sharedManager().startSearchThreadForAccountTransactions(account, 15, 3, "date", "", true, this);
    }

    /**
     * Same search over every account of the current user; the held account is not used here.
     */
    public void loadAllAccounts() {
        User user = ObdeTraManager.sharedManager().getUser();
        ObdeTraManager.sharedManager().startSearchThreadForAllAccountsTransactions(user.getAccounts(), 15, 3, "date", "", true, this);
    }

    /**
     * Returns null when the GID has no entry, for example before the first search completes.
     */
    public Double balanceForTransaction (Transaction transaction)
    {
        return transactionBalances.get(transaction.getGID());
    }

    /**
     * Linear scan by numeric id, and a null id gives null. allAccounts and every id in it must be
     * non-null.
     */
    public Account getAccountById (List<Account> allAccounts, Long accID) {
        if (accID != null) {
            for (Account acc : allAccounts) {
                if (acc.getId().longValue() == accID.longValue()) {
                    return acc;
                }
            }
        }

        return null;
    }


    @Override
    public void searchThreadDidFinishSearchWithResultScheduled(SearchThreadHandler thread, List<ScheduledTransactionHandler> resultsArray, boolean isEmptySource) {

    }


    @Override
    public void searchThreadDidFinishSearchWithResult(SearchThreadHandler thread, List<Transaction> resultsArray, boolean isEmptySource) {

        // Accounts are taken from the database list, so each balance uses the account's stored
        // balance, limit and display modes.
        List<Account> allAccounts = DatabaseLayer.getSharedLayer().getAccounts();

        // distinct accounts of the found transactions
        ArrayList<Account> accountsSet = new ArrayList<Account>();
        Account auxAcc;
        for (Transaction tr  : resultsArray)
        {
            auxAcc =  getAccountById(allAccounts, tr.getAccountId());
            if (auxAcc != null && auxAcc.getId() != null) {
                boolean itContainsIt = false;

                for (Account ac : accountsSet) {
                    if (ac.getId().longValue() == auxAcc.getId().longValue()) {
                        itContainsIt = true;
                        break;
                    }
                }
                if (!itContainsIt)
                    accountsSet.add(auxAcc);
            }
        }


        HashMap<String, Double> newDictionary = new HashMap<String, Double>();
        double balance;
        for (Account _account : accountsSet)
        {
            boolean calculateUsed;

            // Credit card accounts in info display mode 0 get used credit per transaction. Other
            // credit cards get a balance walked backward from the current one, and every other
            // account a forward running balance.
            if ((_account.getAccountType().equals("CreditCardAccount")) && (_account.getInfoDisplayMode().intValue() == 0))
                calculateUsed = true;
            else
                calculateUsed = false;
            if (calculateUsed)
            {
                Account ccAccount = _account;
                // Starts at the current balance, and the loop below takes away every status-2
                // transaction of this account, giving the balance before all of them. Example:
                // limit 1000, balance 700 and status-2 amounts -100 then -200 give 1000.
                double initialAvailible = ccAccount.getBallance();
                Transaction transaction;

                for (Iterator<Transaction> ite = resultsArray.iterator(); ite.hasNext();)
                {

                    transaction = ite.next();
                    auxAcc = getAccountById(accountsSet, transaction.getAccountId());
                    if (auxAcc != null && _account != null && auxAcc.getId() != null && _account.getId() != null && auxAcc.getId().longValue() == _account.getId().longValue())
                    {
                        if (transaction.getStatus().intValue() == 2)
                        {
                            initialAvailible -= transaction.getAmount();
                        }
                    }
                }

                // Second pass replays the list in order. Continuing the example, the first
                // transaction stores 1000-1000+100 = 100 and raises the available amount to 900.
                // The second stores 1000-900+200 = 300 and ends at 700, the current balance.
                for (Iterator<Transaction> ite = resultsArray.iterator(); ite.hasNext();) {

                    transaction = ite.next();
                    auxAcc = getAccountById(accountsSet, transaction.getAccountId());
                    if (auxAcc != null && _account != null && auxAcc.getId() != null && _account.getId() != null && auxAcc.getId().longValue() == _account.getId().longValue()) {
                        double used = ccAccount.getCreditLimit() - initialAvailible;


                        // Magnitudes up to 0.0001 are snapped to 0, so floating-point residue is
                        // stored as exactly 0.
                        if (Math.abs(used) * 1000 >= 0.0 && Math.abs(used) * 1000 <= 0.1)
                            used = 0;

                        // A status-1 transaction in balance display mode 0 gets the used amount as
                        // it stands and does not change the available amount. It therefore shows
                        // the same figure as the point before it.
                        if (transaction.getStatus().intValue() == 1 && _account.getBalanceDisplayMode().intValue() == 0)
                        {
                            if (used > 0)
                                newDictionary.put(transaction.getGID(), used);
                            else
                                newDictionary.put(transaction.getGID(), 0.0);
                        }
                        else
                        {
                            used = ccAccount.getCreditLimit() - initialAvailible - transaction.getAmount();

                            if (Math.abs(used) * 1000 >= 0.0 && Math.abs(used) * 1000 <= 0.1)
                                used = 0;

                            // Negative used credit is stored as 0.
                            if (used > 0)
                                newDictionary.put(transaction.getGID(), used);
                            else
                                newDictionary.put(transaction.getGID(), 0.0);

                            initialAvailible = initialAvailible + transaction.getAmount();
                        }
                    }
                }

            }
            else
            {
                balance = _account.getOpeningBalance();

                if (_account.getAccountType().equals("CreditCardAccount"))
                {
                    // Starts from the displayed current balance and walks the list from its end.
                    // Each value is stored before the transaction is undone, so each entry is the
                    // balance after that transaction.
                    double nowBalance = ObdeTraManager.sharedManager().displayBalanceForAccount(_account);
                    balance = nowBalance;

                    // walk backwards from the current balance
                    for (int i = resultsArray.size()-1; i>=0; i--)
                    {
                        Transaction transaction = resultsArray.get(i);

                        auxAcc = getAccountById(accountsSet, transaction.getAccountId());
                        if (auxAcc != null && _account != null && auxAcc.getId() != null && _account.getId() != null && auxAcc.getId().longValue() == _account.getId().longValue())
                        {
                            if (Math.abs(balance) * 1000 >= 0.0 && Math.abs(balance) * 1000 <= 0.1)
                                balance = 0.0;

                            newDictionary.put(transaction.getGID(), balance);

                            // Only status-2 transactions move the balance, unless balance display
                            // mode is 1, in which case every transaction counts.
                            if (transaction.getStatus().intValue() == 2 || _account.getBalanceDisplayMode().intValue() == 1)
                                balance -= transaction.getAmount();
                        }
                    }
                } else
                {
                    // Runs forward from the opening balance: each counted transaction adds its
                    // amount before the total is stored. Example: opening 50 with counted +20 then
                    // -5 stores 70 and 65.
                    for (Transaction transaction : resultsArray)
                    {
                        auxAcc = getAccountById(accountsSet, transaction.getAccountId());
                        if (auxAcc != null && _account != null && auxAcc.getId() != null && _account.getId() != null && auxAcc.getId().longValue() == _account.getId().longValue())
                        {
                            if (transaction.getStatus().intValue() == 2 || _account.getBalanceDisplayMode().intValue() == 1)
                                balance += transaction.getAmount();

                            if (Math.abs(balance) * 1000 >= 0.0 && Math.abs(balance) * 1000 <= 0.1)
                                balance = 0.0;

                            newDictionary.put(transaction.getGID(), balance);
                        }
                    }
                }
            }
        }

        // The finished map replaces the field in one assignment, so a reader gets either the
        // previous complete map or this one.
        synchronized (this) {
            transactionBalances = newDictionary;
        }
        // The delegate is called synchronously, on the thread that delivered the search result.
        if (delegate != null)
            delegate.balancesUpdated(this);


    }

}
