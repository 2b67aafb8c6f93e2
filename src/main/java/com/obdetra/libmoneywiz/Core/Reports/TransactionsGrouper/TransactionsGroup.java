/*
 * Builds a tree of report groups, each holding a list of transactions, and prepares it for charts
 * and tables. A convert method turns each group's raw transactions into DTOs, computing a
 * report-currency amount and, depending on the variant, a payee, category or budget view. The
 * amounts-and-percents pass then needs those DTO lists in every group. Parent links come from
 * setSubGroupesArray and let amounts flow up the tree. Parallel name and value lists drive the
 * text produced for a group's table cell.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Utils.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TransactionsGroup {
    /**
     * Holds the Payee, Category or Budget that the matching convert variant casts it to.
     */
    private Object groupObject;

    private String groupName; // group name

    private Integer groupColor; // group color

    private Double groupAmount;  //  computed - real summary amount
    private Double groupAmountPercent;  //  computed - percent amount of total summary amount

    /**
     * Selects the text layout: 0 and 1 print every value in turn, 2 prints the incomes and
     * expenses pairs.
     */
    private int groupTableViewCellStyle;

    /**
     * Parallel to groupValuesArray: the name at index i describes the value at index i, and the
     * value after an amount is read as its currency name.
     */
    private List<Object> groupValuesNamesArray;
    private List<Object> groupValuesArray;
    /**
     * Holds Transaction objects before a convert call and TransactionDTO objects after one.
     */
    private List<?> transactionsArray;

    /**
     * Set only through the parent's setSubGroupesArray; used to push amounts up to every ancestor.
     */
    private TransactionsGroup parentGroup;
    private List<TransactionsGroup> subGroupesArray;

    private HashMap<String, Object> userDict;

    /**
     * Creates a group with layout style 0 and the given name and transactions; the parent link,
     * subgroups and group object are left unset.
     */
    public static TransactionsGroup groupWithName(String name, List<?> transactionsArray){
        final TransactionsGroup newGroup = new TransactionsGroup();
        newGroup.setGroupTableViewCellStyle((short) 0);
        newGroup.setGroupName(name);
        newGroup.setTransactionsArray(transactionsArray);
        return newGroup;
    }

    /**
     * Both amounts start at zero, so a group counts as zero in percent and text output until the
     * calculation pass runs.
     */
    public TransactionsGroup(){
        groupAmount=0d;
        groupAmountPercent=0d;
        userDict = new HashMap<String, Object>();
    }

    public void convertTransactionsToDTO(){
        List<TransactionDTO> newList = new ArrayList<TransactionDTO>();
        // A null list becomes an empty list, and elements that are not Transaction instances are
        // dropped rather than converted.
        if (transactionsArray != null)
        for (Object t: transactionsArray)
            if (t instanceof Transaction)
                newList.add(TransactionDTO.transactionDTOFromTransaction((Transaction) t));
        this.transactionsArray = newList;

        // group recursive
        if (this.subGroupesArray != null)
            for (TransactionsGroup subGroup : this.subGroupesArray)
                subGroup.convertTransactionsToDTO();
    }

    /**
     * Colours only the subgroups, never this group itself, by walking a colour index through the
     * predefined palette.
     */
    public void assignColors() {
        if (this.subGroupesArray != null) {
            // subgroups
            int colorIdx = 0;
            for (TransactionsGroup subGroup : this.subGroupesArray) {
                // Nested levels continue from the index after their parent. For A and B with A
                // holding A1 and A2, the colours are A=0, A1=1, A2=2, then B=1, because the outer
                // counter does not see the inner increments.
                subGroup.setGroupColor(MWColorHelper.predefinedColor(colorIdx++));
                // subgroups of subgroup
                if (subGroup.subGroupesArray != null)
                    assignColorsRecursiveBlock(colorIdx, subGroup);
            }
        }
    }


    /**
     * Same numbering as assignColors, one level down; each call has its own counter that starts at
     * the index passed in.
     */
    private void assignColorsRecursiveBlock(int initialColorIdx, TransactionsGroup groupItself) {
        if (groupItself.subGroupesArray != null) {
            int colorIdx = initialColorIdx;
            // subgroups
            for (TransactionsGroup subGroup : groupItself.subGroupesArray) {
                subGroup.setGroupColor(MWColorHelper.predefinedColor(colorIdx++));
                // subgroups of subgroup
                if (subGroup.subGroupesArray != null)
                    assignColorsRecursiveBlock(colorIdx, subGroup);
            }
        }
    }


    /**
     * Precondition: a convert method has run on this tree, so every transactionsArray is a
     * non-null list of DTOs; the cast below fails on raw transactions.
     */
    public void calculateTransactionsDTOAmountsAndPercents(){
        // for detecting parent groups amounts

        ArrayList<TransactionsGroup> tgArray = new ArrayList<TransactionsGroup>();
        // The enumeration is pre-order, so each parent is reset to its own sum before its children
        // add theirs; in any other order a parent's reset would wipe out sums already added by its
        // children.
        this.enumerateGroupsRecursiveUsingBlock(tgArray);
        double totalAmount = 0d;

        for(TransactionsGroup group : tgArray) {
            double groupAmountSum = 0d;
            for(TransactionDTO tr : (List<TransactionDTO>)group.transactionsArray){
                groupAmountSum += tr.getReportCurrencyAmount();
                // The total is every transaction in the tree counted once, so it equals the root's
                // final amount when called on the root.
                totalAmount += tr.getReportCurrencyAmount();
            }
            group.setGroupAmount( NumberHelper.doubleNumber(groupAmountSum) );

            TransactionsGroup curParentGroup = group.getParentGroup();
            // Adds this group's own sum to every ancestor. Example: a root with no transactions
            // and children of 30 and 70 ends at 100.
            while(curParentGroup != null) {
                curParentGroup.setGroupAmount(NumberHelper.doubleNumber(curParentGroup.getGroupAmount() + groupAmountSum));
                curParentGroup = curParentGroup.getParentGroup();
            }
        }

        tgArray = new ArrayList<TransactionsGroup>();
        this.enumerateGroupsRecursiveUsingBlock(tgArray);
        for(TransactionsGroup group : tgArray) {
            // With a zero total, every percent is zero to avoid dividing by zero. Continuing the
            // example, the children get 30 and 70 and the root gets 100.
            if(totalAmount!=0d) {
                if (group.getGroupAmount() != 0d)
                    group.setGroupAmountPercent(NumberHelper.doubleNumber(group.getGroupAmount() * 100 / totalAmount));
                else
                    group.setGroupAmountPercent(0d);
            }else
                group.setGroupAmountPercent(0d);
        }
    }


    /**
     * Appends this group and then each subtree depth-first, parent before children, into the
     * caller's list.
     */
    public void enumerateGroupsRecursiveUsingBlock(ArrayList<TransactionsGroup> tg){
        tg.add(this);
        if(subGroupesArray != null)
            for(TransactionsGroup group: subGroupesArray)
                group.enumerateGroupsRecursiveUsingBlock(tg);
    }


    /**
     * Every element must be a Transaction, or the casts throw. The DTOs are built first, and the
     * second loop pairs DTO i with transaction i.
     */
    public void convertTransactionsToDTOUsingBlockComputeCurrency(final String reportCurrencyName){
        ArrayList<TransactionDTO> transactionsDTOArray = new ArrayList<TransactionDTO>();
        if(transactionsArray != null) {
            for (Transaction transaction : (List<Transaction>) transactionsArray)
                transactionsDTOArray.add(TransactionDTO.transactionDTOFromTransaction(transaction));

            for(int i=0; i<transactionsArray.size(); i++){
                final Transaction tr = ((Transaction)transactionsArray.get(i));
                final TransactionDTO trDTO = transactionsDTOArray.get(i);

                // The raw transaction amount is converted with the report currency name first and
                // the account's currency name second.
                trDTO.setReportCurrencyAmount( CurrencyConverter.convertCurrency(reportCurrencyName, tr.getAccount().getCurrencyName(), tr.getAmount()) );
            }
        }
        // The list is replaced even when it was null, so every group visited afterwards holds a
        // non-null DTO list.
        this.transactionsArray = transactionsDTOArray;

        // group recursive
        if(this.subGroupesArray != null)
            for(TransactionsGroup subGroup : this.subGroupesArray)
                subGroup.convertTransactionsToDTOUsingBlockComputeCurrency(reportCurrencyName);
    }


    /**
     * Variant for payee groups: groupObject must be a Payee whenever the group has at least one
     * transaction.
     */
    public void convertTransactionsToDTOUsingBlockComputePayee(final String reportCurrencyName){
        ArrayList<TransactionDTO> transactionsDTOArray = new ArrayList<TransactionDTO>();
        TransactionDTO trDTO;
        if(transactionsArray != null) {
            for (Transaction transaction : (List<Transaction>) transactionsArray)
                transactionsDTOArray.add(TransactionDTO.transactionDTOFromTransaction(transaction));

            for(int i=0; i<transactionsArray.size(); i++){
                final Transaction tr = ((Transaction)transactionsArray.get(i));
                trDTO = transactionsDTOArray.get(i);

                // Runs once per transaction, so a group with no transactions keeps its old name.
                this.setGroupName(((Payee) this.getGroupObject()).getName());
                // Unlike the currency variant, this converts the amount already stored on the DTO.
                trDTO.setReportCurrencyAmount( CurrencyConverter.convertCurrency(reportCurrencyName, tr.getAccount().getCurrencyName(), trDTO.getAmount()) );
            }
        }
        this.transactionsArray = transactionsDTOArray;

        // group recursive
        if(this.subGroupesArray != null)
            for(TransactionsGroup subGroup : this.subGroupesArray)
                subGroup.convertTransactionsToDTOUsingBlockComputePayee(reportCurrencyName);
    }


    /**
     * Variant for category groups: groupObject must be a Category, and each DTO is reduced to that
     * category's share.
     */
    public void convertTransactionsToDTOUsingBlockComputeCategories(final String reportCurrencyName){
        ArrayList<TransactionDTO> transactionsDTOArray = new ArrayList<TransactionDTO>();
        if(transactionsArray != null) {
            TransactionDTO trDTO;
            Category cat;
            for (Transaction transaction : (List<Transaction>) transactionsArray)
                transactionsDTOArray.add(TransactionDTO.transactionDTOFromTransaction(transaction));

            for(int i=0; i<transactionsArray.size(); i++){
                final Transaction tr = ((Transaction)transactionsArray.get(i));
                trDTO = transactionsDTOArray.get(i);

                cat = ((Category) this.groupObject);
                this.setGroupName( cat.fullName() );
                // The DTO amount becomes only the part of the transaction booked on this category,
                // so a transaction split across categories contributes just that part here.
                trDTO.setAmount( tr.amountOnCategory(cat) );
                trDTO.setReportCurrencyAmount(CurrencyConverter.convertCurrency(reportCurrencyName, tr.getAccount().getCurrencyName(), trDTO.getAmount()));
                
                ArrayList<CategoryDTO> catAux = new ArrayList<CategoryDTO>();
                // Keeps only the DTO category entries whose full name matches the group's
                // category, so the row shows that single category.
                for(CategoryDTO catDTO : trDTO.getCategoriesArray())
                    if( cat.fullName().equals( catDTO.getFullName() ))
                        catAux.add(catDTO);

                trDTO.setCategoriesArray(catAux);
            }
        }
        this.transactionsArray = transactionsDTOArray;

        // group recursive
        if(this.subGroupesArray != null)
            for(TransactionsGroup subGroup : this.subGroupesArray)
                subGroup.convertTransactionsToDTOUsingBlockComputeCategories(reportCurrencyName);
    }


    /**
     * Variant for a budget bar chart: one budget is passed in for the whole tree, and group names
     * are not changed.
     */
    public void convertTransactionsToDTOUsingBlockComputeBudgetsBarChart(final String reportCurrencyName, final Budget budget){
        ArrayList<TransactionDTO> transactionsDTOArray = new ArrayList<TransactionDTO>();
        if(transactionsArray != null) {
            TransactionDTO trDTO;

            for (Transaction transaction : (List<Transaction>) transactionsArray)
                transactionsDTOArray.add(TransactionDTO.transactionDTOFromTransaction(transaction));

            for(int i=0; i<transactionsArray.size(); i++){
                final Transaction tr = ((Transaction)transactionsArray.get(i));
                trDTO = transactionsDTOArray.get(i);

                double amount = budget.expensesOnTransaction(tr);
                // The budget expense is negated for the DTO amount and converted from the budget's
                // currency to the account currency. The report amount below converts the
                // un-negated value from the budget's currency.
                trDTO.setAmount( CurrencyConverter.convertCurrency(tr.getAccount().getCurrencyName(), budget.getCurrencyName(), -amount) );

                List<String> trBudgetCats = new ArrayList<String>();
                List<Category> categoriesToMonitor = budget.categoriesToMonitor();
                // Collects the full names of the transaction's categories that the budget
                // monitors, then keeps only the DTO category entries with those names.
                for (Category category : tr.categoriesArray())
                    if(categoriesToMonitor.contains(category))
                        trBudgetCats.add( category.fullName() );

                ArrayList<CategoryDTO> catAux = new ArrayList<CategoryDTO>();
                for (CategoryDTO catDTO : trDTO.getCategoriesArray()) {
                    if (trBudgetCats.contains(catDTO.getFullName()))
                        catAux.add(catDTO);
                }
                trDTO.setCategoriesArray(catAux);

                // Per the note above, this converts the un-negated expense, so its sign is
                // opposite to the DTO amount's sign.
                trDTO.setReportCurrencyAmount(CurrencyConverter.convertCurrency(reportCurrencyName, budget.getCurrencyName(), amount));
            }
        }
        this.transactionsArray = transactionsDTOArray;

        // group recursive
        if(this.subGroupesArray != null)
            for(TransactionsGroup subGroup : this.subGroupesArray)
                subGroup.convertTransactionsToDTOUsingBlockComputeBudgetsBarChart(reportCurrencyName, budget);
    }


    /**
     * Variant for a budget pie chart: each group uses its own groupObject as the Budget, so every
     * subgroup can hold a different budget.
     */
    public void convertTransactionsToDTOUsingBlockComputeBudgetsPieChart(final String reportCurrencyName){
        ArrayList<TransactionDTO> transactionsDTOArray = new ArrayList<TransactionDTO>();
        if(transactionsArray != null) {
            TransactionDTO trDTO;
            Budget  budget;
            double expenseOnBudget;
            for (Transaction transaction : (List<Transaction>) transactionsArray)
                transactionsDTOArray.add(TransactionDTO.transactionDTOFromTransaction(transaction));

            for(int i=0; i<transactionsArray.size(); i++){
                final Transaction tr = ((Transaction)transactionsArray.get(i));
                trDTO = transactionsDTOArray.get(i);

                budget = ((Budget) this.groupObject);
                // Negated once here and used for both the DTO amount and the report amount, so the
                // two keep the same sign, unlike the bar chart variant.
                expenseOnBudget = -budget.expensesOnTransaction(tr);
                trDTO.setAmount( CurrencyConverter.convertCurrency(tr.getAccount().getCurrencyName(), budget.getCurrencyName(), expenseOnBudget) );
                // Records the account currency on the DTO next to the amount just converted into
                // it.
                trDTO.setAccountCurrencyName(tr.getAccount().getCurrencyName());
                trDTO.setReportCurrencyAmount( CurrencyConverter.convertCurrency(reportCurrencyName, budget.getCurrencyName(), expenseOnBudget) );

                List<String> trBudgetCats = new ArrayList<String>();
                List<Category> categoriesToMonitor = budget.categoriesToMonitor();
                for (Category category : tr.categoriesArray())
                    if(categoriesToMonitor.contains(category))
                        trBudgetCats.add( category.fullName() );

                ArrayList<CategoryDTO> catAux = new ArrayList<CategoryDTO>();
                for (CategoryDTO catDTO : trDTO.getCategoriesArray()) {
                    if (trBudgetCats.contains(catDTO.getFullName()))
                        catAux.add(catDTO);
                }
                trDTO.setCategoriesArray(catAux);
                // Runs once per transaction, so a group with no transactions keeps its name.
                this.setGroupName(budget.getName());
            }
        }
        this.transactionsArray = transactionsDTOArray;

        // group recursive
        if(this.subGroupesArray != null)
            for(TransactionsGroup subGroup : this.subGroupesArray)
                subGroup.convertTransactionsToDTOUsingBlockComputeBudgetsPieChart(reportCurrencyName);
    }


    /**
     * Returns the subgroup directly after the given one, or null when it is last, absent or this
     * group has no subgroups.
     */
    public TransactionsGroup nextGroupAfterGroup( TransactionsGroup group, boolean recursive) {
        TransactionsGroup result = null;
        if(this.subGroupesArray == null)
            return result;

        // indexOf matches through equals, so a distinct group with the same name, group object and
        // amount is treated as found.
        int groupIdx = this.subGroupesArray.indexOf(group);
        if(groupIdx != -1){
            // Once the group is found among the direct children, there is no recursion even if it
            // is last. For [A, B, C], B gives C and C gives null.
            if(groupIdx+1<this.subGroupesArray.size())
                result=this.subGroupesArray.get(groupIdx+1);
        }else if(recursive) {
            // Depth-first search, and the first non-null result wins. A group without a subgroup
            // list gives null.
            for(TransactionsGroup subGroup : this.subGroupesArray) {
                result = subGroup.nextGroupAfterGroup(group, recursive);
                if(result != null)
                    break;
            }
        }
        return result;
    }


    /**
     * Needs at least two entries: the value at 0 is formatted using entry 1 as its currency name.
     */
    public String incomesStringFromGroupValuesArray(boolean showAmountsSigns)
    {
        final String paramNameReportCurrency = (String) this.groupValuesNamesArray.get(0);
        Object paramReportCurrency = this.groupValuesArray.get(0);

        final String paramNameDefaultCurrency = (String)this.groupValuesNamesArray.get(1);
        Object paramDefaultCurrency = this.groupValuesArray.get(1);

        String reportCurrencyStr = stringFromParamName(paramNameReportCurrency, paramReportCurrency, paramNameDefaultCurrency, paramDefaultCurrency, showAmountsSigns);

        // The raw value at index 1 is appended after a space, even though it was already passed to
        // the formatter as the currency.
        return     reportCurrencyStr+" "+paramDefaultCurrency+"";
    }


    /**
     * Same layout as the incomes string, but reads entries 2 and 3, so the lists need at least
     * four entries.
     */
    public String expensesStringFromGroupValuesArray(boolean showAmountsSigns)
    {
        final String paramNameReportCurrency = (String) this.groupValuesNamesArray.get(2);
        final String paramNameDefaultCurrency = (String)this.groupValuesNamesArray.get(3);

        Object paramReportCurrency = this.groupValuesArray.get(2);
        Object paramDefaultCurrency = this.groupValuesArray.get(3);

        String reportCurrencyStr = stringFromParamName(paramNameReportCurrency, paramReportCurrency, paramNameDefaultCurrency, paramDefaultCurrency, showAmountsSigns);

        return     reportCurrencyStr+" "+paramDefaultCurrency+"";
    }


    /**
     * Any style other than 0, 1 or 2 returns null.
     */
    public String stringFromGroupValuesArray(boolean showAmountSign) {
        String result = null;
        switch (this.groupTableViewCellStyle) {
            case 0:
            case 1: {
                StringBuilder amountStr = new StringBuilder();
                for (int i=0; i < this.groupValuesNamesArray.size(); i++) {
                    final String paramString = stringFromParamNum(i, showAmountSign);
                    // Each value is followed by a space, so the result ends with a trailing space.
                    amountStr.append( String.format("%s ", paramString ));
                }
                result = amountStr.toString();
                break;
            }
            case 2:
            {
                String incomes = incomesStringFromGroupValuesArray(showAmountSign);
                String expenses = expensesStringFromGroupValuesArray(showAmountSign);
                // Style 2 therefore needs at least four entries, the incomes pair and then the
                // expenses pair.
                result = String.format("%s %s ", incomes, expenses);
                break;
            }
        }

        return result;
    }


    /**
     * nextParamValue is used as the currency name for amounts and balances, and paramValue must be
     * a Double for those names and for AMOUNT_PERCENTS.
     */
    private String stringFromParamName( String paramName, Object paramValue, String nextParamName, Object nextParamValue, boolean showAmountsSigns) {
        String result = null;

        if( paramName.equals("ACCOUNT_BALANCE") ) {
            // Balances always show their sign.
            result = NumberFormatHelper.stringFromCurrencyNumber( (Double)paramValue, (String) nextParamValue, false, true);
        } else if( paramName.equals("AMOUNT") ||
                paramName.equals("AMOUNT_TOTAL") ||
                paramName.equals("BUDGET_BALANCE") ||
                paramName.equals("EXPENSES") ||
                paramName.equals("INCOMES") ||
                paramName.equals("BUDGET_BALANCE"))
        {
            // With signs off, the absolute value is shown, so -25 and 25 print the same.
            if( showAmountsSigns )
                result = NumberFormatHelper.stringFromCurrencyNumber( (Double)paramValue, (String) nextParamValue, true, true);
            else{
                double absValue = Math.abs((Double) paramValue);
                result = NumberFormatHelper.stringFromCurrencyNumber( absValue, (String) nextParamValue);
            }
        }else if( paramName.equals("AMOUNT_PERCENTS")){
            // A negative percent gets an en dash in front of its absolute value. For example, -7.5
            // becomes –7.50 before the separator swap.
            String returnedValue;
            if ((Double)paramValue < 0)
                returnedValue = String.format("–%2.2f", Math.abs((Double) paramValue));
            else
                returnedValue = String.format("%2.2f", paramValue);

            // Swaps the dot for the configured decimal separator.
            returnedValue = returnedValue.replace(".", NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR());
            result = returnedValue;
        } else
            result = "" + paramValue;
        return result;
    }


    public boolean isNumberParam(int paramNum) {
        boolean result = false;
        // Out-of-range indexes and a missing names list give false.
        if(this.getGroupValuesNamesArray()!= null && paramNum < this.getGroupValuesNamesArray().size()) {
            String paramName = (String) this.getGroupValuesNamesArray().get(paramNum);
            // A null name counts as a number; only CURRENCY_NAME, "/" and "%" are treated as
            // non-numeric.
            result = (paramName == null || (!paramName.equals("CURRENCY_NAME") && !paramName.equals("/") && !paramName.equals("%"))) ? true : false;
        }
        return result;
    }


    public String stringFromParamNum(int paramNum, boolean showAmountsSigns) {
        final String paramName = (String)this.groupValuesNamesArray.get(paramNum);
        Object paramValue = this.groupValuesArray.get(paramNum);
        // The following entry serves as the currency for this one; the last entry gets null for
        // both its next name and next value.
        Object nextParamName = this.groupValuesNamesArray != null ? ((paramNum + 1) < this.groupValuesNamesArray.size() ? this.groupValuesNamesArray.get(paramNum + 1) : null) : null;
        Object nextParamValue = this.groupValuesArray != null ? ((paramNum + 1) < this.groupValuesArray.size() ? this.groupValuesArray.get(paramNum + 1) : null) : null;

        return stringFromParamName(paramName, paramValue, (String) nextParamName, nextParamValue, showAmountsSigns);
    }


    public Object getGroupObject() {
        return groupObject;
    }

    public void setGroupObject(Object groupObject) {
        this.groupObject = groupObject;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getGroupColor() {
        return groupColor;
    }

    public void setGroupColor(Integer groupColor) {
        this.groupColor = groupColor;
    }

    public Double getGroupAmount() {
        return groupAmount;
    }

    public void setGroupAmount(Double groupAmount) {
        this.groupAmount = groupAmount;
    }

    public Double getGroupAmountPercent() {
        return groupAmountPercent;
    }

    public void setGroupAmountPercent(Double groupAmountPercent) {
        this.groupAmountPercent = groupAmountPercent;
    }

    public int getGroupTableViewCellStyle() {
        return groupTableViewCellStyle;
    }

    public void setGroupTableViewCellStyle(int groupTableViewCellStyle) {
        this.groupTableViewCellStyle = groupTableViewCellStyle;
    }

    public List<Object> getGroupValuesNamesArray() {
        return groupValuesNamesArray;
    }

    public void setGroupValuesNamesArray(List<Object> groupValuesNamesArray) {
        this.groupValuesNamesArray = groupValuesNamesArray;
    }

    public List<Object> getGroupValuesArray() {
        return groupValuesArray;
    }

    public void setGroupValuesArray(List<Object> groupValuesArray) {
        this.groupValuesArray = groupValuesArray;
    }

    public List<?> getTransactionsArray() {
        return transactionsArray;
    }

    public void setTransactionsArray(List<?> transactionsArray) {
        this.transactionsArray = transactionsArray;
    }

    public TransactionsGroup getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(TransactionsGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    public List<TransactionsGroup> getSubGroupesArray() {
        return subGroupesArray;
    }

    /**
     * This is the only place parent links are set, so subgroups must be attached here for the
     * amounts pass to reach their ancestors.
     */
    public void setSubGroupesArray(List<TransactionsGroup> subGroups) {
        this.subGroupesArray = subGroups;
        if (subGroups != null)
            for(TransactionsGroup group: subGroups)
                group.setParentGroup(this);
    }

    public HashMap<String, Object> getUserDict() {
        return userDict;
    }

    public void setUserDict(HashMap<String, Object> userDict) {
        this.userDict = userDict;
    }

    /**
     * Returns the value paired with the first CURRENCY_NAME entry, or null when there is none; the
     * names list must be non-null.
     */
    public String getGroupCurrencyName() {
        String result=null;
        for(int i=0; i<this.groupValuesNamesArray.size(); i++)
            if(this.groupValuesNamesArray.get(i).equals("CURRENCY_NAME")){
                result = (String)this.groupValuesArray.get(i);
                break;
            }
        return result;
    }
    
    @Override
	public int hashCode() {
	    // Uses only the name, which equals also compares, so groups that are equal always share a
	    // hash code.
	    int hash = 109 + ((groupName == null) ? 0 : groupName.hashCode());
	    return hash;
	}
    
    @Override
    public boolean equals(final Object other) {
    	if(other == null)
    		return false;
    	
        if(other == this) 
        	return true;

        if(!(other instanceof TransactionsGroup))
        	return false;

        TransactionsGroup otherGroup = (TransactionsGroup) other;

        // Equality combines the name, the group object and the computed amount, so a group's
        // equality can change after the amounts pass.
        return ObdeTraManager.safeEquals(otherGroup.groupName, this.groupName) &&
        	   ObdeTraManager.safeEquals(otherGroup.groupObject, this.groupObject) &&
        	   ObdeTraManager.safeEquals(otherGroup.groupAmount, this.groupAmount);
    }
    

    @Override
    public String toString(){
        // Concatenating parentGroup calls its toString, so the text includes the whole ancestor
        // chain up to the root.
        return "TransactionsGroup. Name: " + groupName + "; parentGroup: " + parentGroup;
    }
}
