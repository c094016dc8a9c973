package com.cyvevel.kaccmn.vatClass;

import java.io.Serializable;

/**
 * Bank payment line of a bill. No bill carries one yet: the list is always sent as null.
 */
public class BillBankTransaction implements Serializable {
}
