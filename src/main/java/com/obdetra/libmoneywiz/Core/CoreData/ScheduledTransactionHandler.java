/*
 * Models one scheduled transaction, either one-off or repeating, whose schedule is a first execute
 * date stepped by duration times a Calendar unit and optionally capped by a last execute date,
 * plus counters of executions and updates. Linked accounts and the payee are stored as ids and
 * looked up from the shared DatabaseLayer on every access. The range queries turn a date window
 * into occurrence indices by widening an upper bound in powers of ten and then bisecting, both for
 * computed occurrences and for the stored list of executed dates. Executed dates live in a byte
 * array as a sorted run of 8-byte millisecond values. objectDataXML renders all of it, per handler
 * type, as sync XML.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * GID and the save and XML bookkeeping come from SyncObject, and cloneSource copies those as well
 * as the fields declared here.
 */
public class ScheduledTransactionHandler extends SyncObject implements Serializable {
	private static final long serialVersionUID = -4570444579018613703L;

	private Long id;
	/**
	 * Defaults to the moment the object is constructed.
	 */
	private Date dateGID = new Date();
	private Double amount = 0d;
	private Boolean autoPay = false;
	private Date creationDate;
	private String currencyName = "";
	private String desc = "";
	private Boolean disableExecution = false;

    /**
     * Step size, in durationUnits, between occurrences; the date arithmetic multiplies it by the
     * occurrence index.
     */
    private Integer duration = 0;
    /**
     * Holds a java.util.Calendar field constant. The date arithmetic handles DATE, MONTH and YEAR;
     * for any other value it returns the base date unchanged.
     */
    private Integer durationUnits = 0;

	/**
	 * Base date for nextExecuteDateWithNum, and the only date the waiting-date methods return when
	 * the schedule is not repeatable.
	 */
	private Date executeDate;
	/**
	 * Consecutive 8-byte big-endian millisecond values, kept in ascending order by
	 * addExecutedTransactionDate; null decodes as an empty list.
	 */
	private byte[] executedTransactionsDatesArray; 
	/**
	 * Index of the next waiting occurrence, used by firstWaitingExecuteDate and
	 * nextTransactionGID; the setter turns null into 0.
	 */
	private Integer executesCount = 0;
	private Double fee = 0d;
	private Date firstExecuteDate;
	private Boolean isAPNNeedUpdate = false;
	private Boolean isAPNRegistered = false;
    private Boolean isRepeatable = false;
	/**
	 * Null means the schedule has no end; setInstallments derives it from a count of occurrences.
	 */
	private Date lastExecuteDate;
	private String notes = "";
	private Integer updatesCount = 0;
	private Integer waitingExecutesCount = 0;				
	private Double creationExchangeRate = 1.0d;
	private String transactionHandlerType = "";

	public static final String SCHEDULED_TRANSACTION_TYPE_CREDIT_NAME = "Scheduled Credit transaction";
	public static final String SCHEDULED_TRANSACTION_TYPE_EXPENSE_NAME = "Scheduled Expense transaction";
	public static final String SCHEDULED_TRANSACTION_TYPE_INCOME_NAME = "Scheduled Income transaction";
	public static final String SCHEDULED_TRANSACTION_TYPE_TRANSFER_NAME = "Scheduled Transfer transaction";

	// Stuff for sync

	public boolean objectWasUpdated = false;

    /**
     * Copies every field, including the inherited GID and save state, by reference. The
     * executed-dates byte array is the same array object as the source's, but
     * addExecutedTransactionDate always stores a new array rather than writing into the old one.
     */
    public void cloneSource(ScheduledTransactionHandler transaction) {
        this.id = transaction.getId();
        this.GID = transaction.getGID();
        dateGID = transaction.getDateGID();
        amount = transaction.getAmount();
        autoPay = transaction.getAutoPay();
        creationDate = transaction.getCreationDate();
        currencyName = transaction.getCurrencyName();
        this.desc = transaction.getDesc();

        disableExecution = transaction.getDisableExecution();
        duration = transaction.getDuration();
        durationUnits = transaction.getDurationUnits();

        executeDate = transaction.getExecuteDate();
        executedTransactionsDatesArray = transaction.getExecutedTransactionsDatesArray();
        executesCount = transaction.getExecutesCount();
        fee = transaction.getFee();
        firstExecuteDate = transaction.getFirstExecuteDate();
        isAPNNeedUpdate = transaction.getIsAPNNeedUpdate();
        isAPNRegistered = transaction.getIsAPNRegistered();
        isRepeatable = transaction.getIsRepeatable();
        lastExecuteDate = transaction.getLastExecuteDate();
        notes = transaction.getNotes();
        updatesCount = transaction.getUpdatesCount();
        waitingExecutesCount = transaction.getWaitingExecutesCount();
        creationExchangeRate = transaction.getCreationExchangeRate();
        transactionHandlerType = transaction.getTransactionHandlerType();
        // Marks the copy as changed whatever the source's flag was.
        objectWasUpdated = true;

        accountId = transaction.getAccountId();
        recipientAccountId = transaction.getRecipientAccountId();
        creditAccountId = transaction.getCreditAccountId();
        payeeId = transaction.getPayeeId();

        setSaveLockCounter(transaction.getSaveLockCounter());
        setSavedObjectDataXML(transaction.getSavedObjectDataXML());
        setObjectXMLDataType(transaction.getObjectXMLDataType());
        setObjectCreationDate(transaction.getObjectCreationDate());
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

	public Boolean getAutoPay() {
		return autoPay;
	}

	public void setAutoPay(Boolean autoPay) {
		this.autoPay = autoPay;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Boolean getDisableExecution() {
		return disableExecution;
	}

	public void setDisableExecution(Boolean disableExecution) {
		this.disableExecution = disableExecution;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

    public Integer getDurationUnits() {
        return durationUnits;
    }

    public void setDurationUnits(Integer durationUnits) {
        this.durationUnits = durationUnits;
    }

	public Date getExecuteDate() {
		return executeDate;
	}

	public void setExecuteDate(Date executeDate) {
		this.executeDate = executeDate;
	}

	public byte[] getExecutedTransactionsDatesArray() {
		return executedTransactionsDatesArray;
	}

	public void setExecutedTransactionsDatesArray(byte[] executedTransactionsDatesArray) {
		this.executedTransactionsDatesArray = executedTransactionsDatesArray;
	}

	public Integer getExecutesCount() {
		return executesCount;
	}
	
	/**
	 * Null becomes 0, so the unboxing in firstWaitingExecuteDate and the %d in objectDataXML never
	 * receive null.
	 */
	public void setExecutesCount(Integer executesCount) {
		if (executesCount == null)
			this.executesCount = 0;
		else
			this.executesCount = executesCount;		
	}

	public Double getFee() {
		return fee;
	}

	public void setFee(Double fee) {
		this.fee = fee;
	}

	public Date getFirstExecuteDate() {
		return firstExecuteDate;
	}

	public void setFirstExecuteDate(Date firstExecuteDate) {
		this.firstExecuteDate = firstExecuteDate;
	}

	public Boolean getIsAPNNeedUpdate() {
		return isAPNNeedUpdate;
	}

	public void setIsAPNNeedUpdate(Boolean isAPNNeedUpdate) {
		this.isAPNNeedUpdate = isAPNNeedUpdate;
	}

	public Boolean getIsAPNRegistered() {
		return isAPNRegistered;
	}

	public void setIsAPNRegistered(Boolean isAPNRegistered) {
		this.isAPNRegistered = isAPNRegistered;
	}

	public Boolean getIsRepeatable() {
		return isRepeatable;
	}

	public void setIsRepeatable(Boolean isRepeatable) {
		this.isRepeatable = isRepeatable;
	}

	public Date getLastExecuteDate() {
		return lastExecuteDate;
	}

	public void setLastExecuteDate(Date lastExecuteDate) {
		this.lastExecuteDate = lastExecuteDate;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Integer getUpdatesCount() {
		return updatesCount;
	}

	public void setUpdatesCount(Integer updatesCount) {
		if (updatesCount == null)
			this.updatesCount = 0;
		else
		    this.updatesCount = updatesCount;
	}

	public Integer getWaitingExecutesCount() {
		return waitingExecutesCount;
	}

	public void setWaitingExecutesCount(Integer waitingExecutesCount) {
		if (waitingExecutesCount == null)
			this.waitingExecutesCount = 0;
	    else
            this.waitingExecutesCount = waitingExecutesCount;
	}

	public Double getCreationExchangeRate() {
		return creationExchangeRate;
	}

	public void setCreationExchangeRate(Double creationExchangeRate) {
		this.creationExchangeRate = creationExchangeRate;
	}

	public String getTransactionHandlerType() {
		return transactionHandlerType;
	}
	
	/**
	 * Maps the three known handler type names to 2, 1 and 4; any other name, including the empty
	 * default, yields 15.
	 */
	public int transactionType() {
		return transactionHandlerType.equals("ScheduledWithdrawTransactionHandler") ? 2 : 
				(transactionHandlerType.equals("ScheduledDepositTransactionHandler") ? 
						1 : ((transactionHandlerType.equals("ScheduledTransferTransactionHandler")) ?
								4 : 15));			
	}
	
	public void setTransactionHandlerType(String transactionHandlerType) {
		this.transactionHandlerType = transactionHandlerType;
	}

    /**
     * Only ids are kept; the getAccount-style methods resolve them on each call, so nothing is
     * cached.
     */
    private Long accountId;
    private Long recipientAccountId;
    private Long creditAccountId;
    private Long payeeId;
	
	/**
	 * Performs a fresh lookup on every call; objectDataXML checks the result for null before
	 * reading its GID.
	 */
	public Account getAccount() {
		return DatabaseLayer.getSharedLayer().getAccountById(accountId);		
	}
	
	public Long getAccountId() {
		return accountId;
	}
	
	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public Long getRecipientAccountId() {
		return recipientAccountId;
	}
	
	public Account getRecipientAccount() {
		return DatabaseLayer.getSharedLayer().getAccountById(recipientAccountId);		
	}	
	
	public void setRecipientAccountId(Long recipientAccountId) {
		this.recipientAccountId = recipientAccountId;
	}	

	public Account getCreditAccount() {
		return DatabaseLayer.getSharedLayer().getAccountById(creditAccountId);		
	}	
		
	public Long getCreditAccountId() {
		return creditAccountId;
	}

	public void setCreditAccountId(Long creditAccountId) {
		this.creditAccountId = creditAccountId;
	}

	public Long getPayeeId() {
		return payeeId;
	}

	public Payee getPayee() {
		return DatabaseLayer.getSharedLayer().getPayeeById(payeeId);
	}
	
	public void setPayeeId(Long payeeId) {
		this.payeeId = payeeId;
	}	

	@Override
	public boolean equals(Object other){
        if (other == null) return false;
        if (other == this) return true;
        if (!(other instanceof ScheduledTransactionHandler)) return false;
        ScheduledTransactionHandler otherMyClass = (ScheduledTransactionHandler)other;
        if (otherMyClass.getId() != null && otherMyClass.getId().equals(this.getId())) return true;
        return false;	    
	}

    @Override
    public int hashCode() {
        // Consistent with equals because it uses only the id; every object without an id hashes to
        // 73.
        return (this.id == null ? 0 : this.id.hashCode()) + 73;
    }	

    /**
     * N installments set the end to occurrence N-1. For example, 3 gives firstExecuteDate plus 2
     * periods. 0 clears the end, which makes the schedule open-ended.
     */
    public void setInstallments(int installments) {
    	setLastExecuteDate((installments == 0) ? null : nextExecuteDateAfterFirstExecuteDate(installments - 1));    	
    }
    
    /**
     * Inverse of setInstallments: the number of whole periods from first to last, plus one for the
     * first occurrence. An open-ended schedule reports 0.
     */
    public int installments() {
    	if (getLastExecuteDate() == null)
    		return 0;
    	int installments = DateHelper.numberOfPeriodsFromStartDate(firstExecuteDate, lastExecuteDate, durationUnits.intValue(), duration.intValue());
    	
    	return installments + 1;
    }
    
	
	/**
	 * Each result is computed from firstExecuteDate with the offset multiplied out, so month-end
	 * clamping done by Calendar.add does not build up. For example, monthly with duration 1 and
	 * n=3 gives firstExecuteDate plus 3 months.
	 */
	public Date nextExecuteDateAfterFirstExecuteDate(int executeDateNumber) {
        if (executeDateNumber == 0)
            return firstExecuteDate;
        else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(firstExecuteDate);
            if (durationUnits.intValue() == Calendar.DATE)
                calendar.add(Calendar.DATE, duration.intValue() * executeDateNumber);
            else if (durationUnits.intValue() == Calendar.MONTH)
                calendar.add(Calendar.MONTH, duration.intValue() * executeDateNumber);
            else if (durationUnits.intValue() == Calendar.YEAR)
                calendar.add(Calendar.YEAR, duration.intValue() * executeDateNumber);
            return calendar.getTime();
        }
	}

	/**
	 * Queries the database on every call and returns the list that the sort below reorders.
	 */
	public List<CategoryAssigment> categoriesAssigments() {
		return DatabaseLayer.getSharedLayer().getCategoryAssigmentForScheduledTransactionHandler(this);
	}
	
	/**
	 * Returns categories ordered by assignment number; with no assignments the result is empty.
	 * Because categoriesAssigments is called twice, two queries run.
	 */
	public List<Category> categoriesArray() {
		ArrayList<Category> resultArray = new ArrayList<Category>(); 
		if (categoriesAssigments().size() > 0) {			
			List<CategoryAssigment> assigmentsArray = categoriesAssigments();		
			Collections.sort(assigmentsArray, new Comparator<CategoryAssigment>() {
				@Override
				public int compare(CategoryAssigment s1, CategoryAssigment s2) {
					return s1.getAssigmentNumber().compareTo(s2.getAssigmentNumber());
				}
			});
			
			for (CategoryAssigment catAss : assigmentsArray) {
				resultArray.add(catAss.getCategory());	
			}
			return resultArray;		
		} else 
			return resultArray;
	}
		
	/**
	 * Uses the same ordering as categoriesArray, so index i here is the amount for category i
	 * there.
	 */
	public List<Double> categoriesMoneyArray() {
		ArrayList<Double> resultArray = new ArrayList<Double>(); 
		if (categoriesAssigments().size() > 0) {
			List<CategoryAssigment> assigmentsArray = categoriesAssigments();
			Collections.sort(assigmentsArray, new Comparator<CategoryAssigment>() {
				@Override
				public int compare(CategoryAssigment s1, CategoryAssigment s2) {
					return s1.getAssigmentNumber().compareTo(s2.getAssigmentNumber());
				}
			});
			
			for (CategoryAssigment catAss : assigmentsArray) {
				resultArray.add(catAss.getAmount());
			}	
			return resultArray;
		} else
			return resultArray;
	}
		
	/**
	 * Returns the index of the first occurrence in [fromDate, toDate), or -1 if there is none.
	 * toDate becomes inclusive when it is clamped to lastExecuteDate. The search relies on
	 * occurrences increasing with index, which requires a positive duration in one of the three
	 * handled units.
	 */
	public int firstExecuteDateNumFromDate(Date fromDate, Date toDate) {
        if (!getIsRepeatable()) {
            if (DateHelper.isDateLaterOrSameAsDate(firstExecuteDate, fromDate) && DateHelper.isDateEarlierThanDate(firstExecuteDate, toDate))
                return 0;
            else
                return -1;
        } else {
        	// Cheap exits: the schedule starts at or after the window's end, the first occurrence
        	// is itself in the window, or the schedule ended before the window began.
        	if (DateHelper.isDateLaterOrSameAsDate(firstExecuteDate, toDate))
        		return -1;
        	else if (DateHelper.isDateEarlierOrSameAsDate(fromDate, firstExecuteDate))
        		return 0;
        	else if ((lastExecuteDate != null) && DateHelper.isDateEarlierThanDate(lastExecuteDate, fromDate))
        		return -1;
        	else {
        		// Remembers the clamp so that an occurrence exactly on lastExecuteDate is still
        		// counted below.
        		boolean toDateClamped = false;
        		if ((lastExecuteDate != null) && DateHelper.isDateLaterThanDate(toDate, lastExecuteDate)) {
        			toDate = lastExecuteDate;
        			toDateClamped = true;
        		}
        		
        		int rightDateNum = 1;
        		int leftDateNum;
        		
        		// widen the search range by powers of ten until it passes fromDate
        		do {
        			leftDateNum = rightDateNum - 1;
        			rightDateNum *= 10;
        		} while (DateHelper.isDateEarlierThanDate(nextExecuteDateAfterFirstExecuteDate(rightDateNum), fromDate));
        		
        		// Example: daily with duration 1 and fromDate = first + 23 days. The bracket
        		// becomes (9,100), and bisection visits 54, 31, 20, 25 and 22 before hitting 23
        		// exactly, which is returned.
        		int dateNum = findNearestRightDateNumForDate(fromDate, leftDateNum, rightDateNum);    		
        		Date checkDate = nextExecuteDateAfterFirstExecuteDate(dateNum);
        		// A negative dt means the first occurrence at or after fromDate already lies past
        		// toDate, so the window holds nothing.
        		long dt = toDate.getTime() - checkDate.getTime();
        		
        		// toDate is exclusive unless it was clamped to lastExecuteDate. An occurrence exactly
        		// on an unclamped toDate steps back one, and that earlier one is then usually
        		// rejected by the fromDate check below.
        		if (dt == 0 && !toDateClamped){
        			if (dateNum >= 0)
        				dateNum--;
        		} else if (dt < 0)
                	dateNum = -1;
        		
        		if (dateNum >= 0) {
        			Date lastDate = nextExecuteDateAfterFirstExecuteDate(dateNum);        			
        			if (DateHelper.isDateLaterOrSameAsDate(lastDate, fromDate)) {
        				if (lastExecuteDate != null) {                				
            				// Caps the index at the last installment, whose index is
            				// installments() - 1.
            				int installments = installments() - 1;
            				if (dateNum > installments)
            					dateNum = installments;
            			}
        				return dateNum;
        			} else
        				return -1;
        		} else
        			return -1;
        	}
                		
        }		
	}
	
	/**
	 * Returns the smallest index whose occurrence is at or after date, given that occurrence left
	 * is before date and occurrence right is not. An exact hit at the midpoint is returned at once
	 * without further narrowing.
	 */
	public int findNearestRightDateNumForDate(Date date, int leftDateNum, int rightDateNum) {
       if (rightDateNum - leftDateNum > 1) {
  		   int midDateNum = (leftDateNum + rightDateNum) / 2;
  		   Date nextExecDate = nextExecuteDateAfterFirstExecuteDate(midDateNum);
  		   long dt = nextExecDate.getTime() - date.getTime();
  		   
  		   if ((dt == 0)){
  			   rightDateNum = midDateNum;
  		   } else if (DateHelper.isDateLaterThanDate(date, nextExecDate))
              	rightDateNum = findNearestRightDateNumForDate(date, midDateNum, rightDateNum);
          else
              	rightDateNum = findNearestRightDateNumForDate(date, leftDateNum, midDateNum);
       }
       return rightDateNum;
	}

    /**
     * Returns the index of the first recorded executed date in [fromDate, toDate), or -1. It
     * decodes the byte array on every call and relies on the ascending order kept by
     * addExecutedTransactionDate.
     */
    public int firstExecutedDateNumFromDate(Date fromDate, Date toDate) {
        int left, right, middle;

        ArrayList<Date> auxExecutedTransactionsDatesArray = convertByteArrayToArrayList(executedTransactionsDatesArray);

        if ((auxExecutedTransactionsDatesArray == null) || (auxExecutedTransactionsDatesArray.size() <= 0))
            return -1;

        // Checking if all array is earlier than 'fromDate'
        Date lastDate = auxExecutedTransactionsDatesArray.get(auxExecutedTransactionsDatesArray.size() - 1);

        if(DateHelper.isDateEarlierThanDate(lastDate, fromDate))
            return -1;

        // Checking if all array is later than 'toDate'
        Date firstDate = auxExecutedTransactionsDatesArray.get(0);
        if(DateHelper.isDateLaterOrSameAsDate(firstDate, toDate))
            return -1;

        if(DateHelper.isDateEarlierThanDate(fromDate, firstDate)) {
            return 0;
        }

        // Example: dates on days 1, 5 and 9, fromDate day 4, toDate day 8. The middle index 1 (day
        // 5) is after day 4, so right becomes 1. Left (day 1) fails the window test, right (day 5)
        // passes, and 1 is returned.
        left = 0;
        right = auxExecutedTransactionsDatesArray.size() - 1;

        // binary search over the sorted executed dates
        while (left < right){
            if (right - left == 1) {
                Date leftDate = auxExecutedTransactionsDatesArray.get(left);
                if (DateHelper.isDateLaterOrSameAsDate(leftDate, fromDate) && DateHelper.isDateEarlierThanDate(leftDate, toDate)){
                    return left;
                } else {
                    Date rightDate = auxExecutedTransactionsDatesArray.get(right);
                    if (DateHelper.isDateLaterOrSameAsDate(rightDate, fromDate) && DateHelper.isDateEarlierThanDate(rightDate, toDate)){
                        return right;
                    } else
                        return -1;
                }
            } else {
                // Keeps the dates at left no later than fromDate and moves right onto dates after
                // it, until the two are adjacent.
                middle = (left + right) / 2;
                Date middleDate = auxExecutedTransactionsDatesArray.get(middle);
                if (DateHelper.isDateLaterThanDate(middleDate, fromDate))
                    right = middle;
                else
                    left = middle;
            }
        }
        // Reached only when the list has a single element, which the earlier checks have already
        // shown to lie in the window.
        return left;
    }

	/**
	 * Returns the index of the last occurrence in [fromDate, toDate), or -1, capped at the final
	 * installment when an end date exists. Like firstExecuteDateNumFromDate, it relies on
	 * occurrences increasing with index.
	 */
	public int lastExecuteDateNumFromDate(Date fromDate, Date toDate) {
		if (!getIsRepeatable())	{
            if(DateHelper.isDateLaterOrSameAsDate(firstExecuteDate, fromDate) && DateHelper.isDateEarlierThanDate(firstExecuteDate, toDate))
                return 0;
            else
            	return -1;
		} else {
            // Rejects a window that ends before the schedule starts or begins after it ends.
            if ( (DateHelper.isDateEarlierThanDate(toDate, firstExecuteDate)) || ((lastExecuteDate != null && DateHelper.isDateEarlierThanDate(lastExecuteDate, fromDate))) )
            	return -1;
			else {
                // Widens the bracket exactly as firstExecuteDateNumFromDate does, but against
                // toDate.
                int rightDateNum = 1;
                int leftDateNum;

                // widen the search range by powers of ten until it passes toDate
                do {
                    leftDateNum = rightDateNum - 1;
                    rightDateNum *= 10;
		        } while((DateHelper.isDateEarlierThanDate(nextExecuteDateAfterFirstExecuteDate(rightDateNum), toDate)));
                // Example: monthly with duration 1 and toDate = first + 5 months. The bracket is
                // (0,10), and the midpoint 5 matches exactly, so 5 comes back. The exact-match
                // step below then lowers it to 4, because toDate is exclusive.
                int dateNum = findNearestLeftDateNumForDate(toDate, leftDateNum, rightDateNum);

                Date checkDate = nextExecuteDateAfterFirstExecuteDate(dateNum);
                long dt = toDate.getTime() - checkDate.getTime();

			    // toDate is exclusive, so an occurrence exactly on it is dropped in favour of the
			    // one before.
			    if (dt == 0) {
                    if (dateNum >= 0)
                        dateNum--;
                }	
			   
			    if (dateNum >= 0) {
                    Date lastDate = nextExecuteDateAfterFirstExecuteDate(dateNum);
        			if (DateHelper.isDateLaterOrSameAsDate(lastDate, fromDate)) {
                        if (lastExecuteDate != null) {
                            int installments = installments() - 1;
                            if (dateNum > installments)
        					dateNum = installments;
        				}
                        return dateNum;
                    } else
		        		return -1;
                } else
				   return -1;
			}
		}
		
		
	}
	
	/**
	 * Returns the largest index whose occurrence is at or before date, given that occurrence left
	 * is at or before date and occurrence right is after it. An exact hit at the midpoint is
	 * returned directly.
	 */
	public int findNearestLeftDateNumForDate(Date date, int leftDateNum, int rightDateNum) {
		if (rightDateNum - leftDateNum > 1) {
	    	int midDateNum = (leftDateNum + rightDateNum) / 2;	      	
	      	Date nextExecDate = nextExecuteDateAfterFirstExecuteDate(midDateNum);
	      	long dt = nextExecDate.getTime() - date.getTime();
	      	
	      	if (dt == 0)
	      		leftDateNum = midDateNum;
	        else if  (DateHelper.isDateLaterThanDate(date, nextExecDate))
	          	leftDateNum = findNearestLeftDateNumForDate(date, midDateNum, rightDateNum);
	      	else
	          	leftDateNum = findNearestLeftDateNumForDate(date, leftDateNum, midDateNum);
	    }
	
		return leftDateNum;
	}
		
	/**
	 * For a repeating schedule, the occurrence at index executesCount is the first one not yet
	 * executed. For example, 2 executions so far give firstExecuteDate plus 2 periods.
	 */
	public Date firstWaitingExecuteDate() {
		if (!getIsRepeatable())
	    	return executeDate;
		else {
			int periodsCount = executesCount;
	    return nextExecuteDateAfterFirstExecuteDate(periodsCount);
		}
	    
	}
	
	/**
	 * Returns the occurrence one period after firstWaitingExecuteDate; when the schedule does not
	 * repeat, both methods return executeDate.
	 */
	public Date secondWaitingExecuteDate() {
        if (!getIsRepeatable())
            return executeDate;
        else {
            int periodsCount =executesCount + 1;
            return nextExecuteDateAfterFirstExecuteDate(periodsCount);
        }
	}
	
	public Date nextExecuteDate() {
		return nextExecuteDateWithNum(1);
	}
	
	/**
	 * Works like nextExecuteDateAfterFirstExecuteDate, but counts from executeDate instead of
	 * firstExecuteDate.
	 */
	public Date nextExecuteDateWithNum(int executeDateNumber) {
		if (executeDateNumber == 0)
    		return executeDate;
        else {
    		Calendar calendar = Calendar.getInstance();
        	calendar.setTime(executeDate);        	

            if (durationUnits.intValue() == Calendar.DATE)
                calendar.add(Calendar.DATE, duration.intValue() * executeDateNumber);
            else if (durationUnits.intValue() == Calendar.MONTH)
                calendar.add(Calendar.MONTH, duration.intValue() * executeDateNumber);
            else if (durationUnits.intValue() == Calendar.YEAR)
                calendar.add(Calendar.YEAR, duration.intValue() * executeDateNumber);
        	
        	return calendar.getTime();
		}     	    			
	}
	
	/**
	 * Builds the id from GID and both counters. For example, GID "G" with updatesCount 2 and
	 * executesCount 5 gives "G-2-5", so the id changes whenever either counter changes.
	 */
	public String nextTransactionGID() {
		return GID + "-" + updatesCount + "-" + executesCount;
	}

	/**
	 * Decodes the list, inserts the date, and encodes the result into a new array that replaces
	 * the field.
	 */
	public void addExecutedTransactionDate(Date date) {

        ArrayList<Date> array = convertByteArrayToArrayList(this.executedTransactionsDatesArray);

        if (array.size() != 0) {
            Date cmpDate;
            int index = array.size();
            // Inserts before the first date strictly later than the new one. Equal dates therefore
            // go after the existing copies, and the list stays ascending, which the binary search
            // depends on.
            for (int i=0; i<array.size(); i++) {
                cmpDate = array.get(i);
                if (DateHelper.isDateEarlierThanDate(date, cmpDate)) {
                    index = i;
                    break;
                }
            }
            array.add(index, date);
        } else
            array.add(date);

        setExecutedTransactionsDatesArray(convertArrayListToByteArray(array));
    }

	/**
	 * Null input yields an empty list, never null.
	 */
	public static ArrayList<Date> convertByteArrayToArrayList(byte[] bytes) {

        ArrayList<Date> result = new ArrayList<Date>();

        if (bytes != null) {

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bais);

            try {

                // Reads one 8-byte long per date; a trailing run shorter than 8 bytes makes
                // readLong throw.
                while (in.available() > 0) {

                    Long element = in.readLong();
                    result.add(new Date(element));
                }
                return result;
            } catch (Exception e) {
                // On a read failure the error is printed, and the dates decoded so far are
                // returned.
                e.printStackTrace();
            }
        }
        return result;
    }

	/**
	 * Writes each date as an 8-byte big-endian millisecond value; an empty list yields a
	 * zero-length array rather than null.
	 */
	public static byte[] convertArrayListToByteArray(ArrayList<Date> list) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        for (Date element : list) {
            try {

                out.writeLong(element.getTime());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        byte[] bytes = baos.toByteArray();
        return bytes;
    }

    /**
     * Tests whether date is an occurrence day. Days after the last execute date are rejected, and
     * the first execute day always matches. Day-based repeats use a modulo test; month and year
     * repeats build candidate dates and require an exact match.
     */
    public boolean isScheduledForDate(Date date) {

        if (getLastExecuteDate() != null) {
            Date lastExecuteDate = DateHelper.timelessDateFromDate(getLastExecuteDate());
            if (DateHelper.isDateLaterThanDate(DateHelper.timelessDateFromDate(date), lastExecuteDate))
                return false;
        }
        // Truncated to its day, so the first execute day's time of day does not shift the day
        // count.
        Date firstExecuteDate = DateHelper.timelessDateFromDate(getFirstExecuteDate());
        
        // Default-zone UTC offsets in whole hours at both instants. Adding their difference turns
        // the raw hour gap into wall-clock hours, so a daylight-saving change does not knock a day
        // off.
        int date1 = (TimeZone.getDefault().getOffset(date.getTime())) / 3600 / 1000;
        int date2 = (TimeZone.getDefault().getOffset(firstExecuteDate.getTime())) / 3600 / 1000;
        
        // Example with no offset change: date = first's midnight + 3 days + 5 hours gives dc = 77
        // and daysBetween = 3.
        int dc = (int)((date.getTime() / 1000 / 3600 - firstExecuteDate.getTime() / 1000 / 3600) + (date1 - date2));
        
        int daysBetween = (int)(dc * 1.0 / 24.0);
        int repeatUnits = durationUnits;
        int repeatCount = duration;

        if (daysBetween < 0)
            return false;
        
        // The first execute day matches even for a schedule that does not repeat.
        if (daysBetween == 0)
            return true;

        if (!getIsRepeatable())
            return false;

        // Example: every 2 days with daysBetween 6 matches because 6 % 2 == 0.
        if ((repeatUnits == Calendar.DATE) && ((daysBetween % repeatCount) == 0))
            return true;

        // Month and year units go on to the calendar check; Calendar.DAY_OF_MONTH has the same
        // value as Calendar.DATE.
        if ((repeatUnits != Calendar.DATE) || ((daysBetween % repeatCount) == 0)) {

            // Reads the millisecond gap, treated as an instant after the epoch, as calendar
            // fields, so YEAR - 1970 and MONTH give the gap's whole years and its month within the
            // year.
            Calendar dc2 = Calendar.getInstance();
            dc2.setTime(new Date(date.getTime() - firstExecuteDate.getTime()));

            int month = dc2.get(Calendar.MONTH);
            int year = dc2.get(Calendar.YEAR) - 1970;
            int dcDay = 0;
            int dcMonth = 0;
            int dcYear = 0;

            if (repeatUnits == Calendar.DAY_OF_MONTH) {
                dcDay = dc2.get(Calendar.DAY_OF_MONTH);
                dcDay = dcDay - dcDay % repeatCount - repeatCount;
            }

            if (repeatUnits == Calendar.MONTH) {
                dcMonth = dc2.get(Calendar.MONTH);
                // Rounds the month count down to a multiple of repeatCount and then steps back one
                // period. For example, repeatCount 3 and month 7 give 3, so the candidates below
                // are 6, 3 and 9.
                dcMonth = dcMonth - dcMonth % repeatCount - repeatCount;
            }

            if (repeatUnits == Calendar.YEAR) {
                dcYear = year;
                // Same rounding as for months, applied to whole years.
                dcYear = dcYear - dcYear % repeatCount - repeatCount;
            }

            // Tries the rounded-down multiple first, then one period earlier, then one period
            // later.
            int[] indexMap = new int[]{1, 0, 2};
            int resYear = 0, resMonth = 0, resDay = 0;
            for (int i = 0; i < 3; i++) {
                if (repeatUnits == Calendar.YEAR) {
                    resYear = dcYear + indexMap[i] * repeatCount;
                    resMonth = 0;
                    resDay = 0;
                } else if (repeatUnits == Calendar.MONTH) {
                    resYear = year;
                    resMonth = dcMonth + indexMap[i] * repeatCount;
                    resDay = 0;
                } else if (repeatUnits == Calendar.DAY_OF_MONTH) {
                    resYear = year;
                    resMonth = month;
                    resDay = dcDay + indexMap[i] * repeatCount;
                }

                // Adds days, then months, then years to the truncated first date to form the
                // candidate.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(firstExecuteDate);
                calendar.add(Calendar.DAY_OF_MONTH, resDay);
                calendar.add(Calendar.MONTH, resMonth);
                calendar.add(Calendar.YEAR, resYear);
                Date testDate = calendar.getTime();
                // Only an exact millisecond match counts, so date must carry the same time of day
                // as the truncated first date.
                if ( ((date.getTime() - testDate.getTime())/(86400000.0)) == 0)
                    return true;
            }
            return false;
        }
        return false;
    }

    // SyncObject methods

	@Override
	public String entityName() {
    	// The handler type name doubles as the sync entity name and selects the XML layout below.
    	return getTransactionHandlerType();
	}

    @Override
	public int syncObjectType() {
    	// A fixed constant identifying this object kind in sync.
    	return 3;
	}

	/**
	 * Booleans are written as 1/0 and dates as "yyyy-MM-dd HH:mm:ss Z". Text fields pass through
	 * URLHelper.addXMLSpecialChars. durationUnits is converted by DateHelper before it is written.
	 * getPayee, getAccount and similar calls each run a database lookup, twice per field.
	 */
	@Override
    public String objectDataXML() {

        // If the handler type matches none of the four names, the superclass text is kept and the
        // child elements below are appended to it.
        StringBuilder xmlStr = new StringBuilder(super.objectDataXML());

        // The expense and income layouts differ only in the type label; both carry payeeName.
        if (entityName().equals("ScheduledWithdrawTransactionHandler")) {
            xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' " +
                    "desc='%s' notes='%s' payeeName='%s' amount='%s' currencyName='%s' isRepeatable='%d' duration='%d' durationUnits='%d' accountGID='%s' " +
                    "creationDate='%s' executeDate='%s' firstExecuteDate='%s' lastExecuteDate='%s' waitingExecutesCount='%d' executesCount='%d' " +
                    "disableExecution='%d' updatesCount='%d' autoPay='%d'>", GID,SCHEDULED_TRANSACTION_TYPE_EXPENSE_NAME,URLHelper.addXMLSpecialChars(desc),
                        URLHelper.addXMLSpecialChars(notes),URLHelper.addXMLSpecialChars(((getPayee() == null) ? "" : getPayee().getName())),
                        NumberHelper.formatDoubleForSync(amount),URLHelper.addXMLSpecialChars(currencyName),(isRepeatable?1:0),duration,
                        DateHelper.convertAndroidUnitToIOSUnit(durationUnits),((getAccount() != null) ? getAccount().getGID() : ""),
                        DateHelper.dateToString(creationDate, "yyyy-MM-dd HH:mm:ss Z"),DateHelper.dateToString(executeDate, "yyyy-MM-dd HH:mm:ss Z"),
                        DateHelper.dateToString(firstExecuteDate, "yyyy-MM-dd HH:mm:ss Z"),DateHelper.dateToString(lastExecuteDate, "yyyy-MM-dd HH:mm:ss Z"),
                        waitingExecutesCount,executesCount,(disableExecution?1:0),updatesCount,(autoPay?1:0)));
        } else if (entityName().equals("ScheduledDepositTransactionHandler")) {
            xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' " +
                    "desc='%s' notes='%s' payeeName='%s' amount='%s' currencyName='%s' isRepeatable='%d' duration='%d' durationUnits='%d' accountGID='%s' " +
                    "creationDate='%s' executeDate='%s' firstExecuteDate='%s' lastExecuteDate='%s' waitingExecutesCount='%d' executesCount='%d' " +
                    "disableExecution='%d' updatesCount='%d' autoPay='%d'>", GID,SCHEDULED_TRANSACTION_TYPE_INCOME_NAME,URLHelper.addXMLSpecialChars(desc),
                    URLHelper.addXMLSpecialChars(notes),URLHelper.addXMLSpecialChars(((getPayee() == null) ? "" : getPayee().getName())),
                    NumberHelper.formatDoubleForSync(amount),URLHelper.addXMLSpecialChars(currencyName),(isRepeatable?1:0),duration,
                    DateHelper.convertAndroidUnitToIOSUnit(durationUnits),((getAccount() != null) ? getAccount().getGID() : ""),
                    DateHelper.dateToString(creationDate, "yyyy-MM-dd HH:mm:ss Z"),DateHelper.dateToString(executeDate, "yyyy-MM-dd HH:mm:ss Z"),
                    DateHelper.dateToString(firstExecuteDate, "yyyy-MM-dd HH:mm:ss Z"),DateHelper.dateToString(lastExecuteDate, "yyyy-MM-dd HH:mm:ss Z"),
                    waitingExecutesCount,executesCount,(disableExecution?1:0),updatesCount,(autoPay?1:0)));
        } else if (entityName().equals("ScheduledTransferTransactionHandler")) {
                // Transfers have no payee but add recipientAccountGID.
                xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' " +
                        "desc='%s' notes='%s' amount='%s' currencyName='%s' isRepeatable='%d' duration='%d' durationUnits='%d' accountGID='%s' " +
                        "creationDate='%s' executeDate='%s' firstExecuteDate='%s' lastExecuteDate='%s' waitingExecutesCount='%d' executesCount='%d' " +
                        "disableExecution='%d' recipientAccountGID='%s' updatesCount='%d' autoPay='%d'>", GID,SCHEDULED_TRANSACTION_TYPE_TRANSFER_NAME,URLHelper.addXMLSpecialChars(desc),
                        URLHelper.addXMLSpecialChars(notes),NumberHelper.formatDoubleForSync(amount),URLHelper.addXMLSpecialChars(currencyName),(isRepeatable?1:0),duration,
                        DateHelper.convertAndroidUnitToIOSUnit(durationUnits),((getAccount() != null) ? getAccount().getGID() : ""),
                        DateHelper.dateToString(creationDate, "yyyy-MM-dd HH:mm:ss Z"),DateHelper.dateToString(executeDate, "yyyy-MM-dd HH:mm:ss Z"),
                        DateHelper.dateToString(firstExecuteDate, "yyyy-MM-dd HH:mm:ss Z"),DateHelper.dateToString(lastExecuteDate, "yyyy-MM-dd HH:mm:ss Z"),
                        waitingExecutesCount,executesCount,(disableExecution?1:0),((getRecipientAccount() != null) ? getRecipientAccount().getGID() : ""),
                        updatesCount,(autoPay?1:0)));
        } else if (entityName().equals("ScheduledCreditTransactionHandler")){
            // The credit layout reads the credit account's GID and payment day number with no null
            // check, so it needs creditAccountId to resolve to an account.
            xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' " +
                    "creditAccountGID='%s' paymentDayNumber='%d' desc='%s' notes='%s' amount='%s' currencyName='%s' isRepeatable='%d' duration='%d' durationUnits='%d' accountGID='%s' " +
                    "creationDate='%s' executeDate='%s' firstExecuteDate='%s' lastExecuteDate='%s' waitingExecutesCount='%d' executesCount='%d' " +
                    "disableExecution='%d' updatesCount='%d' autoPay='%d'>", GID,SCHEDULED_TRANSACTION_TYPE_CREDIT_NAME, getCreditAccount().getGID(),
                    getCreditAccount().getCreditPaymentDayNumber(),URLHelper.addXMLSpecialChars(desc), URLHelper.addXMLSpecialChars(notes),
                    NumberHelper.formatDoubleForSync(amount),URLHelper.addXMLSpecialChars(currencyName),(isRepeatable?1:0),duration,
                    DateHelper.convertAndroidUnitToIOSUnit(durationUnits),((getAccount() != null) ? getAccount().getGID() : ""),
                    DateHelper.dateToString(creationDate, "yyyy-MM-dd HH:mm:ss Z"),DateHelper.dateToString(executeDate, "yyyy-MM-dd HH:mm:ss Z"),
                    DateHelper.dateToString(firstExecuteDate, "yyyy-MM-dd HH:mm:ss Z"),DateHelper.dateToString(lastExecuteDate, "yyyy-MM-dd HH:mm:ss Z"),
                    waitingExecutesCount,executesCount,(disableExecution?1:0),updatesCount,(autoPay?1:0)));
        }

        // Writes one element per category assignment, in database order rather than sorted by
        // assignment number.
        xmlStr.append("<categories>");
        for (CategoryAssigment catAss : this.categoriesAssigments()) {
            xmlStr.append(String.format("<category objectGID='%s' amount='%s'></category>", URLHelper.addXMLSpecialChars(catAss.getCategory().getGID()),
                    NumberHelper.formatDoubleForSync(catAss.getAmount())));
        }
        xmlStr.append("</categories>");

        // Executed dates come out in their stored ascending order.
        xmlStr.append("<executedDates>");
        for (Date execDate : convertByteArrayToArrayList(this.executedTransactionsDatesArray)) {
            xmlStr.append(String.format("<executedDate date='%s'></executedDate>", DateHelper.dateToString(execDate, "yyyy-MM-dd HH:mm:ss Z")));
        }
        xmlStr.append("</executedDates>");

        xmlStr.append("</objectData>");

        return xmlStr.toString();

    }

    @Override
    public String toString() {
        // Summary for logging: id, description and whether the schedule repeats.
        return  "id: " + getId() +
                "; desc: " + getDesc() +
                "; repeat: " +  isRepeatable;
    }
}
