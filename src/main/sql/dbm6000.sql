-- DBM6000 database for DinAccessWeb on MariaDB: the tables and columns the application reads or
-- writes, and the data it needs to start.
-- Load into an empty database:  mysql -h127.0.0.1 -uroot dbm6000 < src/main/sql/dbm6000.sql

CREATE TABLE GeneralOption (
    Owner VARCHAR(40) NULL,
    Name VARCHAR(64) NOT NULL,
    OptData VARCHAR(255) NULL,
    INDEX (Name)
);

CREATE TABLE Log (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    DateAndTime DATETIME,
    OperatorName VARCHAR(32),
    TableName VARCHAR(32),
    RecordNb INT,
    LogType INT,
    Changed TEXT
);

CREATE TABLE ToSend (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    DataToSend INT,
    DataFrom INT,
    DataTo INT,
    Dest INT,
    DestID INT,
    TimeToSend DATETIME,
    Priority INT,
    Attempts INT,
    InProgress INT NOT NULL DEFAULT 0
);

CREATE TABLE Operators (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    Name VARCHAR(40),
    OperLogin VARCHAR(40),
    OperPassword VARCHAR(64) NULL,
    OperLng INT NOT NULL DEFAULT 0,
    Rights INT NOT NULL DEFAULT 0,
    UserNb INT NULL,
    Hidden INT NOT NULL DEFAULT 0,
    AutoLogoffTime INT,
    DefUserValidity INT
);

CREATE TABLE W_Entity (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    Name VARCHAR(40),
    AdministratorID INT NULL,
    nbCategories INT,
    nbWeeks INT,
    nbTimezones INT,
    firstUserID INT,
    nbUsers INT,
    firstUserLabelID INT,
    DateFrom DATETIME
);

CREATE TABLE W_Operator (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    EntityID INT,
    OperatorID INT,
    Rights INT
);

CREATE TABLE TimeZones (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    Name VARCHAR(40),
    EntityID INT NULL,
    TZ VARBINARY(12),
    Pos INT
);

CREATE TABLE Weeks (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    Name VARCHAR(40),
    EntityID INT NULL,
    MondayTZNb INT NULL,
    TuesdayTZNb INT NULL,
    WednesdayTZNb INT NULL,
    ThursdayTZNb INT NULL,
    FridayTZNb INT NULL,
    SaterdayTZNb INT NULL,
    SundayTZNb INT NULL,
    HolidayTZNb INT NULL,
    Pos INT
);

CREATE TABLE Calendars (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    EntityID INT NULL,
    Pos INT,
    Name VARCHAR(40)
);

CREATE TABLE CalendarDays (
    CalendarID INT,
    DayY2K INT
);

CREATE TABLE SummerWinter (
    DayY2K INT
);

CREATE TABLE Categories (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    Name VARCHAR(40),
    EntityID INT NULL,
    AllowedWhenClosed TINYINT(1) NOT NULL DEFAULT 0,
    NoAPBControlled TINYINT(1) NOT NULL DEFAULT 0,
    PCOperator TINYINT(1) NOT NULL DEFAULT 0,
    DinClock TINYINT(1) NOT NULL DEFAULT 0,
    Pos INT,
    Crisis TINYINT(1) NOT NULL DEFAULT 0,
    GuardTour TINYINT(1) NOT NULL DEFAULT 0,
    Resident TINYINT(1) NOT NULL DEFAULT 0
);

CREATE TABLE CategoryWeeks (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    CategoryNb INT,
    WeekNb INT NULL,
    CalendarID INT NULL
);

CREATE TABLE CategWeekDoors (
    CategWeekID INT,
    DoorID INT
);

CREATE TABLE Doors (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    Name VARCHAR(40),
    CtrlID INT,
    Pos INT,
    DoorSN INT,
    AccessType INT NOT NULL DEFAULT 0,
    IP VARCHAR(40) NULL,
    OpenedWeekNb INT NULL,
    ClosedWeekNb INT NULL,
    PbWeekNb INT NULL,
    CalendarID INT NULL,
    Reader1Reader INT NOT NULL DEFAULT 0,
    Reader2Reader INT NOT NULL DEFAULT 0
);

CREATE TABLE QuadDoor (
    CtrlID INT,
    SN INT,
    IP VARCHAR(40)
);

CREATE TABLE W_Entity_Doors (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    EntityID INT,
    DoorID INT,
    PrivateFlag TINYINT(1) NOT NULL DEFAULT 0,
    LockControlFlag TINYINT(1) NOT NULL DEFAULT 0
);

CREATE TABLE Planning (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    CtrlID INT,
    DateBegin DATETIME,
    DateEnd DATETIME,
    PlanningType INT,
    ListOfDoors VARBINARY(25),
    EntityId INT NULL,
    Name VARCHAR(40)
);

CREATE TABLE Labels (
    ID INT PRIMARY KEY,
    Label VARCHAR(40),
    Mandatory TINYINT(1) NOT NULL DEFAULT 0,
    AuxData VARCHAR(255) NULL
);

CREATE TABLE Users (
    UserNb INT PRIMARY KEY,
    Name VARCHAR(40) NULL,
    PhotoFile MEDIUMBLOB NULL,
    PhotoDate DATETIME NULL,
    CardType1 INT NOT NULL DEFAULT 0,
    Badge1 VARCHAR(20) NULL,
    CardType2 INT NOT NULL DEFAULT 0,
    Badge2 VARCHAR(20) NULL,
    TmpBadge1 VARCHAR(20) NULL,
    TmpBadge2 VARCHAR(20) NULL,
    BadgeLost INT NOT NULL DEFAULT 0,
    Keypad INT NULL,
    CategoryNb INT NULL,
    ValidAlways TINYINT(1) NOT NULL DEFAULT 1,
    ValidFrom DATETIME NULL,
    ValidTo DATETIME NULL,
    Disabled TINYINT(1) NOT NULL DEFAULT 0,
    AuxCateg1 INT NULL, AuxCategFrom1 DATETIME NULL, AuxCategTo1 DATETIME NULL,
    AuxCateg2 INT NULL, AuxCategFrom2 DATETIME NULL, AuxCategTo2 DATETIME NULL,
    AuxCateg3 INT NULL, AuxCateg4 INT NULL, AuxCateg5 INT NULL, AuxCateg6 INT NULL,
    AuxCateg7 INT NULL, AuxCateg8 INT NULL, AuxCateg9 INT NULL, AuxCateg10 INT NULL,
    AuxCateg11 INT NULL, AuxCateg12 INT NULL,
    Free1 VARCHAR(40) NULL, Free2 VARCHAR(40) NULL, Free3 VARCHAR(40) NULL, Free4 VARCHAR(40) NULL,
    Free5 VARCHAR(40) NULL, Free6 VARCHAR(40) NULL, Free7 VARCHAR(40) NULL, Free8 VARCHAR(40) NULL,
    Free9 VARCHAR(40) NULL, Free10 VARCHAR(40) NULL, Free11 VARCHAR(40) NULL, Free12 VARCHAR(40) NULL,
    Free13 VARCHAR(40) NULL, Free14 VARCHAR(40) NULL, Free15 VARCHAR(40) NULL, Free16 VARCHAR(40) NULL,
    Free17 VARCHAR(40) NULL, Free18 VARCHAR(40) NULL, Free19 VARCHAR(40) NULL, Free20 VARCHAR(40) NULL,
    EntityID INT NULL,
    CompanyID INT NULL,
    DinLinkID INT NULL
);

CREATE TABLE Events (
    id INT AUTO_INCREMENT PRIMARY KEY,
    EvDateTime DATETIME,
    task INT,
    EvType INT,
    AlType INT,
    Field1 INT,
    Field3 INT,
    GVarID INT,
    Text1 VARCHAR(64),
    Text2 VARCHAR(64),
    Text3 VARCHAR(64),
    Operator VARCHAR(40)
);

-- The DBM6000 database version (UDP link to the DBM-6000 server) and where that server runs.
INSERT INTO GeneralOption (Name, OptData) VALUES ('VersionDB', '45');
INSERT INTO GeneralOption (Name, OptData) VALUES ('Running', '1');
INSERT INTO GeneralOption (Name, OptData) VALUES ('ServerIP', '127.0.0.1');
INSERT INTO GeneralOption (Name, OptData) VALUES ('CmdUDP_Port', '5550');

-- The 24h/24 timezone and week.
INSERT INTO TimeZones (ID, Name, EntityID, TZ, Pos) VALUES (1, '24h/24', NULL, X'FFFFFFFFFFFFFFFFFFFFFFFF', 255);
INSERT INTO Weeks (ID, Name, EntityID, MondayTZNb, TuesdayTZNb, WednesdayTZNb, ThursdayTZNb, FridayTZNb,
    SaterdayTZNb, SundayTZNb, HolidayTZNb, Pos) VALUES (1, '24h/24', NULL, 1, 1, 1, 1, 1, 1, 1, 1, 255);

-- The system calendar.
INSERT INTO Calendars (ID, EntityID, Pos, Name) VALUES (1, NULL, 0, 'System');

-- The administrator: login admin, password admin (TEA, as app.Password encrypts it).
INSERT INTO Operators (ID, Name, OperLogin, OperPassword, OperLng, Rights, Hidden, AutoLogoffTime, DefUserValidity)
    VALUES (1, 'Administrator', 'admin', 'E0109EDAE9ECE26C', 0, -1, 0, 15, 0);

-- The spare users 1 to 1000.
INSERT INTO Users (UserNb) SELECT seq FROM seq_1_to_1000;

-- Two doors on one controller.
INSERT INTO Doors (ID, Name, CtrlID, Pos, DoorSN, AccessType, IP, CalendarID) VALUES (1, 'Entrance', 1, 0, 101, 0, '127.0.0.1', 1);
INSERT INTO Doors (ID, Name, CtrlID, Pos, DoorSN, AccessType, IP, CalendarID) VALUES (2, 'Office', 1, 1, 102, 0, '127.0.0.1', 1);
