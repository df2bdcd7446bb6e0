/*
 * Entry point that only prints a fixed greeting to standard output and then returns.
 */
package com.elranix.glam.dbo;

/**
 * Hello world!
 *
 */
public class App 
{

    public static void main(String[] args ) {
        System.out.println("Hello World!" );
    }
}
