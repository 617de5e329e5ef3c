/*
 * Holds only an empty constructor and an empty main method.
 */
package com.prirarix.riip.taskdispatcher;

public class AppTest 
{
	public AppTest(){
		
	}
	
    public static void main(String[] args) throws Exception {
    }

    
}
