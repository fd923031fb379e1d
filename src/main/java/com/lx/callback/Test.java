/*
 * Reads integers from standard input; each 0 makes one shared CallBackData place the call, and any
 * other number ends the loop.
 */
package com.lx.callback;

import java.util.Scanner;

public class Test {
	/**
	 * 测试拨号
	 * @param args
	 */
	public static void main(String[] args) {
		Scanner input = new Scanner(System.in);
		
		CallBackData cd = new CallBackData();
		
		
		for (;;) {
			System.out.println("请输入0或其他数字！");
			// A non-numeric entry makes nextInt throw and ends the program.
			int dialNO = input.nextInt();
			
			if (dialNO == 0) 
				cd.calling();
			else {
				System.out.println("退出系统！");
				break;
			}
		}
		
		
	}
}
