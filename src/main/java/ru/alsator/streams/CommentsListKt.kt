package ru.alsator.streams
