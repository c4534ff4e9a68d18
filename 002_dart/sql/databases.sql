-- Empty databases for CreateDB (darttest1, darttest2) and CreateTestData (dartdb, dartdb1).
DROP DATABASE IF EXISTS darttest1;
DROP DATABASE IF EXISTS darttest2;
DROP DATABASE IF EXISTS dartdb;
DROP DATABASE IF EXISTS dartdb1;
CREATE DATABASE darttest1;
CREATE DATABASE darttest2;
CREATE DATABASE dartdb;
CREATE DATABASE dartdb1;
