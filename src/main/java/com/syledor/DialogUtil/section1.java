package com.syledor.DialogUtil;

import java.io.Serializable;

/** Header marker row in DirectoryAdapter's list (cached with the rows). */
public class section1 implements Serializable {
}
