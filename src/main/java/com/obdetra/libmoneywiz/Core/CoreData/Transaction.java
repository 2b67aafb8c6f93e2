/*
 * Models a single money movement (expense, income, reconcile, transfer leg or refund) as a
 * SyncObject whose kind is held in the transactionType string and whose account, payee and
 * transfer counterparts are stored only as ids. Every relationship, including category
 * assignments, images, budget links and refund links, is resolved on demand through the shared
 * DatabaseLayer, so each accessor call performs a fresh lookup. The add and remove methods for
 * links save each changed link at once with updateEntity, whereas plain setters only change this
 * object in memory. The static helpers turn a Transaction, ReportTransaction or TransactionDTO
 * into list-cell text by first normalising it with supportDescPayeeSwap. objectDataXML serialises
 * the transaction for sync, choosing a layout by the type string that entityName returns.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import android.graphics.Bitmap;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Identity is the database id: equals and hashCode use only id, so two instances loaded separately
 * for the same row compare equal, and an instance with a null id equals nothing but itself.
 */
public class Transaction extends SyncObject implements Serializable{

	private static final long serialVersionUID = 6511739962084315360L;
	
	private Long id;
	public boolean objectWasUpdated = false;
	private Date dateGID;
	private Double amount;
	private Long checkbookNumber;
	private Double currencyExchangeRate;
	private Date date;
	private String desc;
	private Double fee;
	private Integer flags;
	private String notes;
	private Boolean reconciled;
	private Integer status;
	private Double exchangeRate;
	private Double reconcileAmount;
	/**
	 * Kind of transaction as a name such as "WithdrawTransaction" or "TransferDepositTransaction";
	 * transactionType(), categoryImageName, supportDescPayeeSwap and objectDataXML all branch on
	 * exact matches of this string, and entityName returns it unchanged.
	 */
	private String transactionType;

	// //////////TO ONE RELATION
	private Long accountId;
	/**
	 * These ids and accountId hold only foreign keys; getPayee, getAccount,
	 * getRecipientTransaction and the other resolvers look them up through DatabaseLayer on every
	 * call, so nothing is cached and a changed id takes effect on the next read. A transfer
	 * deposit leg uses the sender pair and a transfer withdraw leg the recipient pair.
	 */
	private Long payeeId;
	private Long recipientAccountId;
	private Long recipientTransactionId;
	private Long senderAccountId;
	private Long senderTransactionId;

	/**
	 * Starts with empty strings and zero amounts rather than nulls, checkbookNumber -1,
	 * exchangeRate 1.0 and status 1 (the TransactionStatusPending value); date and all ids stay
	 * null, while dateGID is set to the creation time.
	 */
	public Transaction() {
		this.dateGID = new Date();
		this.amount = 0.0;
		this.checkbookNumber = -1l;
		this.currencyExchangeRate = 0.0;
		this.desc = "";
		this.fee = 0.0;
		this.flags = 0;
		this.notes = "";
		this.reconciled = false;
		this.status = 1;
		this.exchangeRate = 1.0;
		this.reconcileAmount = 0.0;
		this.transactionType = "";
	}

	/**
	 * Calls the default constructor first so the field defaults hold, then sets the id that equals
	 * and hashCode depend on.
	 */
	public Transaction(Long id) {
		this();
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getGID() {
		return GID;
	}

	@Override
	public void setGID(String gID) {
		GID = gID;
	}

	public Date getDateGID() {
		return dateGID;
	}

	public void setDateGID(Date dateGID) {
		this.dateGID = dateGID;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Long getCheckbookNumber() {
		return checkbookNumber;
	}

	public void setCheckbookNumber(Long checkbookNumber) {
		this.checkbookNumber = checkbookNumber;
	}

	public Double getCurrencyExchangeRate() {
		return currencyExchangeRate;
	}

	public void setCurrencyExchangeRate(Double currencyExchangeRate) {
		this.currencyExchangeRate = currencyExchangeRate;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getDesc() {
		// Unlike most getters here, getDesc, getNotes and getFee turn a null field into "" or 0.0,
		// so display code can call length() on the text without a null check.
		return desc == null?"":desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Double getFee() {
		return fee == null?0:fee;
	}

	public void setFee(Double fee) {
		this.fee = fee;
	}

	public Integer getFlags() {
		return flags;
	}

	public void setFlags(Integer flags) {
		this.flags = flags;
	}

	public String getNotes() {
		return notes == null?"":notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Boolean getReconciled() {
		return reconciled;
	}

	public void setReconciled(Boolean reconciled) {
		this.reconciled = reconciled;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(Double exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public Double getReconcileAmount() {
		return reconcileAmount;
	}

	public void setReconcileAmount(Double reconcileAmount) {
		this.reconcileAmount = reconcileAmount;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public Long getPayeeId() {
		return payeeId;
	}

	public void setPayeeId(Long payeeId) {
		this.payeeId = payeeId;
	}

	public Long getRecipientAccountId() {
		return recipientAccountId;
	}

	public void setRecipientAccountId(Long recipientAccountId) {
		this.recipientAccountId = recipientAccountId;
	}

	public Long getRecipientTransactionId() {
		return recipientTransactionId;
	}

	public void setRecipientTransactionId(Long recipientTransactionId) {
		this.recipientTransactionId = recipientTransactionId;
	}

	public Long getSenderAccountId() {
		return senderAccountId;
	}

	public void setSenderAccountId(Long senderAccountId) {
		this.senderAccountId = senderAccountId;
	}

	public Long getSenderTransactionId() {
		return senderTransactionId;
	}

	public void setSenderTransactionId(Long senderTransactionId) {
		this.senderTransactionId = senderTransactionId;
	}

	/*
	 * Return categories assigments for transaction
	 */
	public List<CategoryAssigment> categoriesAssigments() {
		// Every category helper below starts from this lookup, which is repeated on each call
		// rather than stored.
		return DatabaseLayer.getSharedLayer().getCategoryAssigmentForTransaction(getId());
	}

	public List<Category> categoriesArrayUnsorted() {

		// Collects each assignment's category in the order DatabaseLayer returns; neither this
		// method nor categoriesArray sorts, so both return the same list.
		List<CategoryAssigment> assigmentsArray = categoriesAssigments();
		List<Category> categoriesArray = new ArrayList<Category>();

		for (CategoryAssigment assigment : assigmentsArray) {
			categoriesArray.add(assigment.getCategory());
		}

		return categoriesArray;

	}

	public List<Category> categoriesArray() {

		List<CategoryAssigment> assigmentsArray = categoriesAssigments();

		List<Category> categoriesArray = new ArrayList<Category>();

		for (CategoryAssigment assigment : assigmentsArray) {
			categoriesArray.add(assigment.getCategory());
		}

		return categoriesArray;
	}

	/**
	 * Asks DatabaseLayer for the count directly instead of loading the assignments.
	 */
	public int categoriesCount() {
		return DatabaseLayer.getSharedLayer().getCategoryAssigmentCountForTransaction(getId());
	}

	/**
	 * Amounts follow the order of this method's own assignment lookup; since categoriesArray makes
	 * a separate lookup, index i matches between them only while DatabaseLayer returns assignments
	 * in a stable order.
	 */
	public List<Double> categoriesMoneyArray() {

		List<Double> moneyArray = new ArrayList<Double>();

		for (CategoryAssigment assigment : categoriesAssigments()) {
			moneyArray.add(assigment.getAmount());
		}

		return moneyArray;

	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Transaction)) {
			return false;
		}

		Transaction otherMyClass = (Transaction) obj;
		// Equal only when both ids are present and equal by value; comparing longValue avoids the
		// reference comparison that == on two Long objects would make.
		if (otherMyClass.getId() != null && this.getId() != null && otherMyClass.getId().longValue() == this.getId().longValue()) {
			return true;
		}

		return false;
	}

	public Transaction getRecipientTransaction() {
		// Each counterpart resolver passes its stored id to DatabaseLayer on every call.
		return DatabaseLayer.getSharedLayer().getTransactionById(this.recipientTransactionId);
	}

	public Account getRecipientAccount() {
		return DatabaseLayer.getSharedLayer().getAccountById(this.recipientAccountId);
	}

	public Transaction getSenderTransaction() {
		return DatabaseLayer.getSharedLayer().getTransactionById(this.senderTransactionId);
	}

	public Account getSenderAccount() {
		return DatabaseLayer.getSharedLayer().getAccountById(this.senderAccountId);
	}

	public void setAccount(Account a) {
		// Clears the id first so that passing null detaches the account; this setter writes
		// nothing to DatabaseLayer.
		this.accountId = null;
		if(a!=null)
		this.accountId = a.getId();
	}

	public void setPayee(Payee p) {
		// Same pattern as setAccount: null clears the payee id, and nothing is saved here.
		this.payeeId = null;
		if(p!=null)
		this.payeeId = p.getId();

	}

	public Payee getPayee() {
		return DatabaseLayer.getSharedLayer().getPayeeById(this.payeeId);
	}

	public Account getAccount() {
		return DatabaseLayer.getSharedLayer().getAccountById(this.accountId);
	}

	public List<WithdrawRefundTransactionLink> withdrawTransactionsLinks() {
		// Named after the far end of the link: this finds links where this transaction is the
		// refund, so the withdraw transactions it refunds sit on the other side.
		return DatabaseLayer.getSharedLayer().getWithdrawRefundTransactionLinkByTransactionRefund(this);
	}

	public List<WithdrawRefundTransactionLink> refundTransactionsLinks() {
		// Links where this transaction is the withdraw side, i.e. the refunds issued against it.
		return DatabaseLayer.getSharedLayer().getWithdrawRefundTransactionLinkByTransactionWithdraw(this);
	}

	public void addRefundTransactionsLinks(List<WithdrawRefundTransactionLink> lst) {
		if (null != lst) {
			for (WithdrawRefundTransactionLink wrt : lst) {
				// Sets this transaction as the withdraw side of each link and saves each link
				// immediately; a null list is ignored.
				wrt.setWithdrawTransactionId(getId());
				DatabaseLayer.getSharedLayer().updateEntity(wrt);
			}
		}
	}

	// Methods for obtaining receipt images

	public void addImagesObject(Image ui) {

		// The link lives on the image: it is pointed at this transaction and saved at once, with
		// no change to this object's fields.
		ui.setTransaction(this);
		DatabaseLayer.getSharedLayer().updateEntity(ui);
	}

	public void removeImagesObject(Image ui) {

		// Detaches and saves the image first, then deletes the file at its stored path; the
		// boolean result of File.delete is ignored, so a missing file raises no error.
		ui.setTransaction(null);
		DatabaseLayer.getSharedLayer().updateEntity(ui);

		File file = new File(ui.getImageUrlStr());
		file.delete();
	}

	public void addCategoriesAssigmentsObject(CategoryAssigment catAssigment) {

		// Ownership is recorded on the assignment, which is saved immediately.
		catAssigment.setTransaction(this);
		DatabaseLayer.getSharedLayer().updateEntity(catAssigment);

	}

	public void addCategoriesAssigments(List<CategoryAssigment> catAssigments) {

		// Applies the single-object step to each element; the list must not be null because the
		// loop has no guard.
		for (CategoryAssigment catAssigment : catAssigments) {
			catAssigment.setTransaction(this);
			DatabaseLayer.getSharedLayer().updateEntity(catAssigment);
		}

	}

	public void removeCategoriesAssigments(List<CategoryAssigment> lca) {

		for (CategoryAssigment ca : lca) {
			// Detaching sets each assignment's transaction to null and saves it; the assignments
			// are updated, not deleted.
			ca.setTransaction(null);
			DatabaseLayer.getSharedLayer().updateEntity(ca);
		}
	}

	public List<Image> images() {
		return DatabaseLayer.getSharedLayer().getImagesForTransaction(this);
	}

	public List<Bitmap> imagesArray() {

		List<Image> assignedImagesArray = images();

		List<Bitmap> imagesArray = new ArrayList<Bitmap>();

		for (Image image : assignedImagesArray) {
			// Each Image builds its Bitmap through imageData, so this loads every receipt image
			// into memory, in the order of images().
			imagesArray.add(image.imageData());
		}

		return imagesArray;

	}

	public List<String> imageURLsArray() {

		List<Image> assignedImagesArray = images();

		List<String> imagesArray = new ArrayList<String>();

		for (Image image : assignedImagesArray) {
			// Only the stored path strings, in the same order as images(); no file is read.
			String path = image.getImageUrlStr();
			imagesArray.add(path);
		}

		return imagesArray;
	}

	public int getNumberOfImages() {
		// Counted by DatabaseLayer, without loading the Image objects.
		return DatabaseLayer.getSharedLayer().getNumberOfImagesForTransaction(this);
	}

	/**
	 * Linear search by id rather than equals; returns the first index whose element id matches, or
	 * -1 for a null list, a null object, a null object id or no match. Null elements and elements
	 * with a null id are skipped. Example: ids [5, null, 7] searched for id 7 returns 2.
	 */
	public static int arrayContainsObject(List<Transaction> array, Transaction object) {

		int indexOfObject = -1;

		if (array == null) {
			return -1;
		}
		if (object == null) {
			return -1;
		}

		for(int i = 0; i< array.size();i++) {
			if(null != array.get(i)) {
				if((null != object) && array.get(i).getId() != null && object.getId() != null && (array.get(i).getId().longValue() == object.getId().longValue())) {
					indexOfObject = i;
					break;
				}
			}
		}
		return indexOfObject;
	}

	public int transactionType() {

		// Maps the type string to the TransactionTypeEnum bit used by filters; any unrecognised
		// string, including the constructor's default "", falls back to TransactionTypeAll (15).
		int result = TransactionTypeEnum.TransactionTypeAll;

		if (this.getTransactionType().equals("WithdrawTransaction")) {
			result = TransactionTypeEnum.TransactionTypeExpense;
		} else if (this.getTransactionType().equals("DepositTransaction")) {
			result = TransactionTypeEnum.TransactionTypeIncome;
		} else if (this.getTransactionType().equals("ReconcileTransaction")) {
			// Reconciliations have no fixed direction, so the sign decides: an amount of 0 or 12.5
			// counts as income, -12.5 as expense.
			if (this.getAmount() >= 0) {
				result = TransactionTypeEnum.TransactionTypeIncome;
			} else
				result = TransactionTypeEnum.TransactionTypeExpense;
		} else if (this.getTransactionType().equals("TransferDepositTransaction")) {
			// Both transfer legs map to the same transfer value; only the type string tells them
			// apart.
			result = TransactionTypeEnum.TransactionTypeTransfer;
		} else if (this.getTransactionType().equals("TransferWithdrawTransaction")) {
			result = TransactionTypeEnum.TransactionTypeTransfer;
		} else if (this.getTransactionType().equals("RefundTransaction")) {
			result = TransactionTypeEnum.TransactionTypeRefund;
		}

		return result;
	}

	public String categoryImageName() {

		// The first assigned category's icon wins; only a transaction with no assignment falls
		// back to a fixed icon chosen by type, with withdraw, deposit and unknown types all
		// getting the no-category icon.
		Category category = mainCategory();

		String result = null;

		if (category != null) {
			result = category.getImageFileName();
		} else {

			if (getTransactionType().equals("TransferDepositTransaction")
					|| getTransactionType().equals("TransferWithdrawTransaction")) {
				result = "category_icon_142.png"; // Transfer
			} else if (getTransactionType().equals("ReconcileTransaction")) {
				result = "category_icon_062.png"; // Reconcile
			} else if (getTransactionType().equals("RefundTransaction")) {
				result = "category_icon_138.png"; // Refund
			} else
				result = "category_icon_077.png"; // No category
		}

		return result;
	}

	public Category mainCategory() {
		List<CategoryAssigment> categoriesAssigments = categoriesAssigments();
		Category result = null;
		// The main category is the first assignment in DatabaseLayer's order; null when there are
		// none.
		if (categoriesAssigments != null && categoriesAssigments.size() > 0) {
			CategoryAssigment categoryAssigment = categoriesAssigments.get(0);
			result = categoryAssigment.getCategory();
		}
		return result;
	}

	/**
	 * Normalises three object shapes into a map with keys supportPayeeDescSwap, desc, payee and
	 * notes, where payee is "" when missing. The flag is true only for expense, income and refund
	 * kinds, the same kinds whose sync XML carries a payee name. Any other object type yields
	 * false with null strings.
	 */
	public static HashMap<String, Object> supportDescPayeeSwap(Object transactionObject) {
		String desc = null, payee = null, notes = null;
		boolean supportPayeeDescSwap = false;

		if (transactionObject instanceof Transaction) {
			Transaction transaction = (Transaction) transactionObject;
			Payee tranPayee = transaction.getPayee();
			if (transaction.getTransactionType().equals("WithdrawTransaction") || transaction.getTransactionType().equals("DepositTransaction") || transaction.getTransactionType().equals("RefundTransaction")) {
				desc = transaction.getDesc();
				payee = tranPayee != null?tranPayee.getName():"";
				notes = transaction.getNotes();
				supportPayeeDescSwap = true;
			} else {
				desc = (transaction.getDesc());
				payee = tranPayee != null?tranPayee.getName():"";
				notes = (transaction.getNotes());
				supportPayeeDescSwap = false;
			}
		}

		// These are independent ifs, not else-if; an object matching a later type would overwrite
		// values set earlier. ReportTransaction carries a numeric type, so it is compared against
		// TransactionTypeEnum instead of type strings.
		if (transactionObject instanceof ReportTransaction) {
			ReportTransaction transaction = (ReportTransaction) transactionObject;
			supportPayeeDescSwap = (transaction.getType().intValue() == TransactionTypeEnum.TransactionTypeIncome || transaction.getType().intValue() == TransactionTypeEnum.TransactionTypeExpense || transaction.getType().intValue() == TransactionTypeEnum.TransactionTypeRefund);
			desc = (transaction.getDesc());
			notes = (transaction.getNotes());
			payee = transaction.getPayeeName() != null?transaction.getPayeeName():"";
		}
		
		// TransactionDTO carries the type string, so it is compared against the same three names
		// used for Transaction.
		if (transactionObject instanceof TransactionDTO) {
			TransactionDTO transaction = (TransactionDTO) transactionObject;
			supportPayeeDescSwap = (transaction.getType().equals("WithdrawTransaction") || transaction.getType().equals("DepositTransaction") || transaction.getType().equals("RefundTransaction"));
			desc = transaction.getDesc();
			notes = transaction.getNotes();
			payee = transaction.getPayeeName() != null?transaction.getPayeeName():"";
		}

		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("supportPayeeDescSwap", supportPayeeDescSwap);
		result.put("desc", desc);
		result.put("payee", payee);
		result.put("notes", notes);
		
		return result;
	}

	public static String tableViewCellNotesString(AppSettings appSettings, Object transaction) {
		
		HashMap<String, Object> res = supportDescPayeeSwap(transaction);
		// The casts expect the map from supportDescPayeeSwap, and desc, payee and notes are then
		// used with length(), so the object must be one of the three handled types.
		boolean supportPayeeDescSwap = (Boolean)res.get("supportPayeeDescSwap");
		String desc = (String)res.get("desc");
		String payee = (String)res.get("payee");
		String notes = (String)res.get("notes");

		String result = null;
		if (supportPayeeDescSwap) {
			// Display mode 0 puts the description on the main line, so this secondary line shows
			// the payee when both exist; otherwise it shows a label naming the missing field.
			// Example: desc "Groceries" with payee "" gives the BTN_PAYEE text, ": " and BTN_NONE,
			// while desc "" with payee "Shop" gives the BTN_DESCRIPTION label, because the main
			// line already shows "Shop".
			if (appSettings.getTransactionDescriptionDisplayMode().intValue() == 0) {
				if (desc.length() > 0 && payee.length() > 0) {
					result = payee;
				} else {
					if (desc.length() > 0)
						result = AppDelegate.getContext().getResources().getString(R.string.BTN_PAYEE) + ": "
						+ AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
					else
						result = AppDelegate.getContext().getResources().getString(R.string.BTN_DESCRIPTION) + ": "
						+ AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
				}
			} else {
				// Any other mode mirrors the above with the payee on the main line, so this line
				// shows the description when both exist, else a label naming whichever of the two
				// is missing.
				if (payee.length() > 0 && desc.length() > 0) {
					result = desc;
				} else {
					if (payee.length() > 0)
						result = AppDelegate.getContext().getResources().getString(R.string.BTN_DESCRIPTION) + ": "
						+ AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
					else
						result = AppDelegate.getContext().getResources().getString(R.string.BTN_PAYEE) + ": "
						+ AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
				}
			}
		} else {

			// Types without the swap use the notes, falling back to the LBL_NOTES_NOT_ENTERED text
			// when notes are empty.
			if (notes.length() > 0)
				result = notes;
			else
				result = AppDelegate.getContext().getResources().getString(R.string.LBL_NOTES_NOT_ENTERED);
		}

		return result;
	}

	public static String tableViewCellDescriptionString(AppSettings appSettings, Object transaction) {
		
		HashMap<String, Object> res = supportDescPayeeSwap(transaction);
		
		boolean supportPayeeDescSwap = (Boolean)res.get("supportPayeeDescSwap");
		String desc = (String)res.get("desc");
		String payee = (String)res.get("payee");

		String result = null;

		// Main-line partner of tableViewCellNotesString: mode 0 prefers desc, then payee, then the
		// BTN_DESCRIPTION label with BTN_NONE; other modes prefer payee, then desc, then BTN_NONE
		// alone. Types without the swap always show desc, even when empty.
		if (supportPayeeDescSwap) {
			if (appSettings.getTransactionDescriptionDisplayMode().intValue() == 0) {
				if (desc.length() > 0) {
					result = desc;
				} else {
					if (payee.length() > 0) {
						result = payee;
					} else
						result = AppDelegate.getContext().getResources().getString(R.string.BTN_DESCRIPTION) + ": "
						+ AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
				}
			} else {
				if (payee.length() > 0) {
					result = payee;
				} else {
					if (desc.length() > 0)
						result = desc;
					else
						result = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
				}
			}
		} else
			result = desc;

		return result;
	}

	public static String tableViewCellNotesString(Object transaction) {
		// Convenience overloads that read the display mode from the current user's AppSettings
		// through ObdeTraManager, so getUser() must return a user.
		return tableViewCellNotesString(ObdeTraManager.sharedManager().getUser().getAppSettings(), transaction);
	}

	public static String tableViewCellDescriptionString(Object transaction) {
		return tableViewCellDescriptionString(ObdeTraManager.sharedManager().getUser().getAppSettings(), transaction);
	}

	/**
	 * Start date for a TransactionPeriodEnum filter, counted back from the value
	 * DateHelper.timelessDateFromDate gives for now. Example: on 10 March, Last7Days gives 3
	 * March.
	 */
	public static Date fromDateForPeriod (int period) {
		Date nowDate = DateHelper.timelessDateFromDate(new Date());

		Date fromDate=null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(nowDate);

		switch (period) {
		case TransactionPeriodEnum.TransactionPeriodLast7Days: 
			calendar.add(Calendar.DATE, -7);

			fromDate = calendar.getTime();

			break;
		case TransactionPeriodEnum.TransactionPeriodLast30Days: 
		{
			calendar.add(Calendar.DATE, -30);

			fromDate = calendar.getTime();
		}
		break;
		case TransactionPeriodEnum.TransactionPeriodLast90Days: 
		{
			calendar.add(Calendar.DATE, -90);

			fromDate = calendar.getTime();
		}
		break;
		case TransactionPeriodEnum.TransactionPeriodAll:
			// Calendar.set(year, month, date, hour, minute) with all zeros; the lenient Calendar
			// rolls day 0 back past year zero, so the period effectively has no lower bound.
			// Seconds and milliseconds keep their earlier values.
			calendar.set(0, 0, 0, 0, 0);
			fromDate = calendar.getTime();
			break;
		default:
			// Unknown period values return today's date itself as the start.
			fromDate = calendar.getTime();
			break;
		}
		return fromDate;
	}

	public List<Budget> getBudgets() {
		// Holds the current-period budget of every link followed by the past-periods budget of
		// every link, so it has twice as many entries as links, with all current ones first.
		List<Budget> budgets = new ArrayList<Budget>();
		List<TransactionBudgetLink> links = budgetsLinks();
		for (TransactionBudgetLink tbl: links) {
			budgets.add(tbl.getBudget());
		}
		for (TransactionBudgetLink tbl: links) {
			budgets.add(tbl.getPastPeriodsBudget());
		}
		return budgets;
	}

	public List<TransactionBudgetLink> budgetsLinks() {
		return DatabaseLayer.getSharedLayer().getTransactionBudgetLinkByTransaction(this);
	}

	public TransactionBudgetLink budgetLinkForBudget(Budget budget) {
		// Matches by budget id; returns null for a null budget or when no link of this transaction
		// points at it.
		if (budget == null) {return null;}
		for (TransactionBudgetLink tbl: budgetsLinks()) {
			if (tbl.getBudgetId().longValue() == budget.getId().longValue()) {
				return tbl;
			}
		}
		return null;
	}

	public void addWithdrawTransactionsLinksObject(WithdrawRefundTransactionLink wrt) {
		// Counterpart of addRefundTransactionsLinks: here this transaction becomes the refund side
		// of the link, which is saved immediately.
		wrt.setRefundTransactionId(this.getId());
		DatabaseLayer.getSharedLayer().updateEntity(wrt);
	}
	
	@Override
	public int hashCode() {
		// Uses only the id, matching equals; every instance with a null id hashes to 89, and the
		// constant offset does not affect consistency with equals.
		return (this.id == null ? 0 : this.id.hashCode()) + 89;
	}

	@Override
	public String entityName() {
		// The sync entity name is the stored type string, so objectDataXML's branches can test
		// entityName directly.
		return getTransactionType();
	}

	@Override
	public int syncObjectType() {
		// One constant sync kind for every transaction type; the distinction between kinds travels
		// in entityName and the XML type attribute.
		return 1;
	}
	
	@Override
	public String objectDataXML() {
		// Starts from the superclass XML, which is kept only when the type string matches none of
		// the six branches; every branch replaces it entirely. Text attributes are escaped with
		// URLHelper.addXMLSpecialChars, amounts go through NumberHelper.formatDoubleForSync, and
		// dates use the pattern yyyy-MM-dd HH:mm:ss Z.
		StringBuilder xmlStr = new StringBuilder(super.objectDataXML());
		if (entityName().equals("WithdrawTransaction")) {

			// Each getPayee and getAccount call is a separate DatabaseLayer lookup. The %d
			// specifiers need integral values, which status, flags, checkbookNumber and the 0/1
			// reconciled value supply.
			String payeeName = getPayee() != null?getPayee().getName():"";
			xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' status='%d' notes='%s' amount='%s' currencyExchangeRate='%s' desc='%s' payeeName='%s' date='%s' account_gid='%s' reconciled='%d' flags='%d' checkbookNumber='%d'>",
									GID,	
									"Expense transaction", // To transaction type
									status,
									URLHelper.addXMLSpecialChars(notes),
									NumberHelper.formatDoubleForSync(amount),
									NumberHelper.formatDoubleForSync(currencyExchangeRate),
									URLHelper.addXMLSpecialChars(desc),
									URLHelper.addXMLSpecialChars(payeeName),
									DateHelper.dateToString(date, "yyyy-MM-dd HH:mm:ss Z"),
									(getAccount() != null? getAccount().getGID() : ""),
									(reconciled?1:0),
									flags,
									checkbookNumber	
									));
			
			// One category element per assignment, carrying the category GID, name and the amount
			// assigned to it.
			xmlStr.append("<categories>");
			
			for (CategoryAssigment catAss :categoriesAssigments()) {
				xmlStr.append(String.format("<category objectGID='%s' name='%s' amount='%s'></category>", 
											URLHelper.addXMLSpecialChars(catAss.getCategory().getGID()), 
											URLHelper.addXMLSpecialChars(catAss.getCategory().getName()), 
											NumberHelper.formatDoubleForSync(catAss.getAmount())	
											));
			}
			
			xmlStr.append("</categories>");
			
			// Only expense transactions serialise budget links; each writes its budget GID, or ""
			// when the budget lookup returns null, plus its exchange rate and categories expenses.
			xmlStr.append("<budgetsLinks>");
			
			for (TransactionBudgetLink tbl: budgetsLinks()) {
				xmlStr.append(String.format("<budgetLink budgetGID='%s' exchangeRate='%s' categoriesExpenses='%s'></budgetLink>", 
											(tbl.getBudget() != null?tbl.getBudget().getGID():""), 
											NumberHelper.formatDoubleForSync(tbl.getExchangeRate()),
											NumberHelper.formatDoubleForSync(tbl.getCategoriesExpenses())	
											));
			}
			
			xmlStr.append("</budgetsLinks>");
			
			xmlStr.append("</objectData>");
		} 
		else 
			if (entityName().equals("DepositTransaction")) {
			
			String payeeName = getPayee() != null?getPayee().getName():"";
			
			xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' status='%d' notes='%s' amount='%s' currencyExchangeRate='%s' desc='%s' payeeName='%s' date='%s' account_gid='%s' reconciled='%d' flags='%d' checkbookNumber='%d'>",
									GID,	
									"Income transaction", // To transaction type 
									status,
									URLHelper.addXMLSpecialChars(notes),
									NumberHelper.formatDoubleForSync(amount),
									NumberHelper.formatDoubleForSync(currencyExchangeRate),
									URLHelper.addXMLSpecialChars(desc),
									URLHelper.addXMLSpecialChars(payeeName),
									DateHelper.dateToString(date, "yyyy-MM-dd HH:mm:ss Z"),
									(getAccount() != null? getAccount().getGID() : ""),
									(reconciled?1:0),
									flags,
									checkbookNumber			
									));
			xmlStr.append("<categories>");
			
			for (CategoryAssigment catAss :categoriesAssigments()) {
				xmlStr.append(String.format("<category objectGID='%s' name='%s' amount='%s'></category>", 
											URLHelper.addXMLSpecialChars(catAss.getCategory().getGID()), 
											URLHelper.addXMLSpecialChars(catAss.getCategory().getName()), 
											NumberHelper.formatDoubleForSync(catAss.getAmount())	
											));
			}
			
			xmlStr.append("</categories>");
			
			xmlStr.append("</objectData>");
		}
		else if (entityName().equals("ReconcileTransaction")) {
			
			// Reconciliations write a single self-closed element with reconcileAmount and no
			// status, payee, categories or budget links.
			xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' notes='%s' amount='%s' currencyExchangeRate='%s' reconcileAmount='%s' desc='%s' date='%s' account_gid='%s' reconciled='%d' flags='%d'></objectData>",
									GID,	
									"Reconcile transaction", // To transaction type
									URLHelper.addXMLSpecialChars(notes),
									NumberHelper.formatDoubleForSync(amount),
									NumberHelper.formatDoubleForSync(currencyExchangeRate),
									NumberHelper.formatDoubleForSync(reconcileAmount),
									URLHelper.addXMLSpecialChars(desc),
									DateHelper.dateToString(date, "yyyy-MM-dd HH:mm:ss Z"),
									(getAccount() != null? getAccount().getGID() : ""),
									(reconciled?1:0),
									flags
									));
		} 
		else if (entityName().equals("TransferDepositTransaction")) {
			
			// default_desc becomes 1 when desc equals the localised TRANSFER_FROM_A text built
			// with the sender account name, or "(null)" when there is no sender account, flagging
			// a description equal to the generated default.
			String defDesc = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_FROM_A),
					(getSenderAccount() != null?getSenderAccount().getName():"(null)") );
			
			// This leg writes exchange_rate as a fixed 1.0 and uses the sender account and sender
			// transaction for the to_ attributes.
			xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' status='%d' notes='%s' amount='%s' currencyExchangeRate='%s' desc='%s' date='%s' account_gid='%s' exchange_rate='%s' to_account_gid='%s' to_transaction_gid='%s' reconciled='%d' default_desc='%d' flags='%d'>",
									GID,	
									"Transfer deposit transaction", // To transaction type
									status,
									URLHelper.addXMLSpecialChars(notes),
									NumberHelper.formatDoubleForSync(amount),
									NumberHelper.formatDoubleForSync(currencyExchangeRate),
									URLHelper.addXMLSpecialChars(desc),
									DateHelper.dateToString(date, "yyyy-MM-dd HH:mm:ss Z"),
									(getAccount() != null? getAccount().getGID() : ""),
									NumberHelper.formatDoubleForSync(1.0), // Exchange rate
									(getSenderAccount() != null? getSenderAccount().getGID() : ""),
									(getSenderTransaction() != null? getSenderTransaction().getGID() : ""),
									(reconciled?1:0),
									(desc.equals(defDesc)?1:0),
									flags
									));
			
			xmlStr.append("<categories>");
			
			for (CategoryAssigment catAss :categoriesAssigments()) {
				xmlStr.append(String.format("<category objectGID='%s' name='%s' amount='%s'></category>", 
											URLHelper.addXMLSpecialChars(catAss.getCategory().getGID()), 
											URLHelper.addXMLSpecialChars(catAss.getCategory().getName()), 
											NumberHelper.formatDoubleForSync(catAss.getAmount())	
											));
			}
			
			xmlStr.append("</categories>");
			
			xmlStr.append("</objectData>");
		} 
		else if (entityName().equals("TransferWithdrawTransaction")) {
			// Mirror of the deposit leg using TRANSFER_TO_A and the recipient side; here the
			// stored exchangeRate is written.
			String defDesc = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_TO_A),
					(getRecipientAccount() != null? getRecipientAccount().getName() : "(null)"));

			// The amount is written as an absolute value, so a stored -50.0 is sent as 50, while
			// the deposit leg sends its amount unchanged.
			xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' status='%d' notes='%s' amount='%s' currencyExchangeRate='%s' desc='%s' date='%s' account_gid='%s' exchange_rate='%s' to_account_gid='%s' to_transaction_gid='%s' reconciled='%d' default_desc='%d' flags='%d'>",
									GID,	
									"Transfer withdaw transaction", // To transaction type
									status,
									URLHelper.addXMLSpecialChars(notes),
									NumberHelper.formatDoubleForSync(Math.abs(amount)),
									NumberHelper.formatDoubleForSync(currencyExchangeRate),
									URLHelper.addXMLSpecialChars(desc),
									DateHelper.dateToString(date, "yyyy-MM-dd HH:mm:ss Z"),
									(getAccount() != null? getAccount().getGID() : ""),
									NumberHelper.formatDoubleForSync(exchangeRate),
									(getRecipientAccount() != null? getRecipientAccount().getGID() : ""),
									(getRecipientTransaction() != null? getRecipientTransaction().getGID() : ""),
									(reconciled?1:0),
									(desc.equals(defDesc)?1:0),
									flags
									));
			
			xmlStr.append("<categories>");
			
			for (CategoryAssigment catAss :categoriesAssigments()) {
				xmlStr.append(String.format("<category objectGID='%s' name='%s' amount='%s'></category>", 
											URLHelper.addXMLSpecialChars(catAss.getCategory().getGID()), 
											URLHelper.addXMLSpecialChars(catAss.getCategory().getName()), 
											NumberHelper.formatDoubleForSync(catAss.getAmount())	
											));
			}
			
			xmlStr.append("</categories>");
			
			xmlStr.append("</objectData>");
		} 
		else 
			if (entityName().equals("RefundTransaction")) {
			
			String payeeName = getPayee() != null?getPayee().getName():"";
			
			xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' status='%d' notes='%s' amount='%s' currencyExchangeRate='%s' desc='%s' payeeName='%s' date='%s' account_gid='%s' reconciled='%d' flags='%d' checkbookNumber='%d'>",
									GID,	
									"Refund transaction", // To transaction type
									status,
									URLHelper.addXMLSpecialChars(notes),
									NumberHelper.formatDoubleForSync(amount),
									NumberHelper.formatDoubleForSync(currencyExchangeRate),
									URLHelper.addXMLSpecialChars(desc),
									URLHelper.addXMLSpecialChars(payeeName),
									DateHelper.dateToString(date, "yyyy-MM-dd HH:mm:ss Z"),
									(getAccount() != null? getAccount().getGID() : ""),
									(reconciled?1:0),
									flags,
									checkbookNumber
									));
			
			// Refunds list the GID of each linked withdraw transaction before their categories.
			xmlStr.append("<withdrawTransactionsLinks>");
			for (WithdrawRefundTransactionLink wrtl: withdrawTransactionsLinks()) {
				xmlStr.append(String.format("<withdrawTransaction objectGID='%s'></withdrawTransaction>", 
											URLHelper.addXMLSpecialChars(wrtl.withdrawTransaction().getGID())	
											));
			}
			xmlStr.append("</withdrawTransactionsLinks>");
			

			xmlStr.append("<categories>");
			
			for (CategoryAssigment catAss :categoriesAssigments()) {
				xmlStr.append(String.format("<category objectGID='%s' name='%s' amount='%s'></category>", 
											URLHelper.addXMLSpecialChars(catAss.getCategory().getGID()), 
											URLHelper.addXMLSpecialChars(catAss.getCategory().getName()), 
											NumberHelper.formatDoubleForSync(catAss.getAmount())	
											));
			}
			
			xmlStr.append("</categories>");
			
			xmlStr.append("</objectData>");
		}

		
		return xmlStr.toString();
	}
	/*
	 * For particular category, return assigned amount.
	 */
	public Double amountOnCategory(Category category) {
		// Returns the amount of the first assignment whose category id equals the given category's
		// id, or 0.0 when the category is not assigned; the category must not be null.
		for (CategoryAssigment catAss :categoriesAssigments()) {
			if (catAss.getCategoryId().longValue() == category.getId().longValue()) {
				return catAss.getAmount();
			}
		}
		return 0.0;
	}
	
	@Override
	public String toString() {
		return "id: "+id+"; desc: "+desc;
	}
	//Static enum types 
	/////////////////////////////////
	public static final String TRANSACTION_TYPE_EXPENSE_NAME = "Expense transaction";
	/**
	 * These names match the literal type attribute values written by objectDataXML, so the two
	 * must change together.
	 */
	public static final String TRANSACTION_TYPE_INCOME_NAME = "Income transaction";
	public static final String TRANSACTION_TYPE_RECONCILE_NAME = "Reconcile transaction";
	public static final String TRANSACTION_TYPE_TRANSFER_DEPOSIT_NAME = "Transfer deposit transaction";
	public static final String TRANSACTION_TYPE_TRANSFER_WITHDRAW_NAME = "Transfer withdaw transaction";
	public static final String TRANSACTION_TYPE_REFUND_NAME = "Refund transaction";
	
	/**
	 * Single-bit values 1, 2, 4 and 8, with All = 15 as their union, so a filter mask can be
	 * tested with bitwise AND; transactionType() returns one of these.
	 */
	public static class TransactionTypeEnum {
		public static final int TransactionTypeAll = 15;
		public static final int TransactionTypeExpense = 2;
		public static final int TransactionTypeIncome = 1;
		public static final int TransactionTypeTransfer = 4;
		public static final int TransactionTypeRefund = 8;
	}
		
	/**
	 * Values for the flags field, which objectDataXML sends as a number.
	 */
	public static class TransactionFlags {
		public static final int TransactionFlagNone = 0;
		public static final int TransactionFlagScheduledExecuted = 1;
	};
	
	/**
	 * Periods accepted by fromDateForPeriod, numbered 0 to 3; TransactionPeriodsCount is the
	 * number of periods, not a period itself.
	 */
	public static class TransactionPeriodEnum {
		public static final int TransactionPeriodLast7Days = 0;
		public static final int TransactionPeriodLast30Days = 1;
		public static final int TransactionPeriodLast90Days = 2;
		public static final int TransactionPeriodAll = 3;
		public static final int TransactionPeriodsCount = 4;
	}
	
	/**
	 * Pending 1 and Cleared 2, with All 3 as their bitwise union; the constructor's status of 1 is
	 * Pending.
	 */
	public static class TransactionStatusEnum {
		public static final int TransactionStatusAll = 3;
		public static final int TransactionStatusPending = 1;
		public static final int TransactionStatusCleared = 2;
	}

}
