/*
 * Plain holder for two directory data buffers and their sector numbers.
 */
package com.drabero.com;

public class DirsData {
		public byte[] dirDataA;
		public byte[] dirDataB;
		public short dirSecotrA;
		public short dirSecotrB;
	}
